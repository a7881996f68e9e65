/*
 * Holds the storage and deeplink validator alongside a typed observer list. notifyObservers passes
 * each event to every registered observer in list order, on the calling thread.
 */
package io.selvedex.sdk.component.session;

import io.selvedex.sdk.component.DeeplinkValidator;
import io.selvedex.sdk.component.IObserver;
import io.selvedex.sdk.datasync.DataRegistry;
import io.selvedex.sdk.domain.payload.Event;

import java.util.ArrayList;
import java.util.List;

public final class EventNotifier {

    public DataRegistry storage;
    public DeeplinkValidator deeplinkValidator;
    /**
     * Starts empty, so an observer added after an event is sent does not receive that event.
     */
    public List<IObserver> observers;

    public EventNotifier(final DataRegistry storage, final DeeplinkValidator deeplinkValidator) {
        this.storage = storage;
        this.deeplinkValidator = deeplinkValidator;

        this.observers = new ArrayList<>();
    }

    public void notifyObservers(final Event event) {
        for (final IObserver observer : this.observers) {
            observer.update(event);
        }
    }
}
