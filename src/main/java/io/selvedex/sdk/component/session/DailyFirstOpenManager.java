/*
 * Holds the state that DailyFirstOpenTask reads and writes on each run: the storage, the cached
 * previous date, the pending-event flag and the observers to notify. It registers with
 * CancellableGroupHolder when constructed, which lets cancel() stop and drop the timer.
 */
package io.selvedex.sdk.component.session;

import io.selvedex.sdk.component.Cancellable;
import io.selvedex.sdk.component.CancellableGroupHolder;
import io.selvedex.sdk.component.IObserver;
import io.selvedex.sdk.datasync.DataRegistry;
import io.selvedex.sdk.domain.ActivityTracker;
import io.selvedex.sdk.domain.payload.Event;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;

public final class DailyFirstOpenManager implements Cancellable {

    DataRegistry storage;
    String prevDate = null;
    /**
     * Null until the task first loads it from storage; after that it is true while a
     * daily_first_open event is still owed.
     */
    Boolean firstOpenEventPending;
    ActivityTracker activityTracker;
    public List observers;
    public Timer timer;

    public DailyFirstOpenManager(final DataRegistry settingStorage, final ActivityTracker activityTracker) {
        this.storage = settingStorage;
        this.activityTracker = activityTracker;
        this.observers = new ArrayList();

        CancellableGroupHolder.getInstance().register(this);
    }

    public void notifyObservers(final Event event) {
        for (final Object observer : observers) {
            ((IObserver)observer).update(event);
        }
    }

    @Override
    public void cancel() {
        if (this.timer != null) {
            this.timer.cancel();
            this.timer = null;
        }
    }
}
