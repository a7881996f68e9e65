/*
 * Keeps a list of observers and broadcasts action events to them. postAction packs its four
 * arguments into one map under fixed keys, then posts a task to a Handler on the main looper, and
 * that task calls update on each observer with the same map.
 */
package io.selvedex.sdk.component;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public final class ActionEventBus {
    /**
     * Every element must be an IObserver, because notifyObservers casts each one.
     */
    public List observers;
    private Handler mainHandler;

    ActionEventBus() {
        observers = new ArrayList<>();
        mainHandler = new Handler(Looper.getMainLooper());
    }

    private void notifyObservers(HashMap map) {
        for (IObserver observer : (List<IObserver>) observers) {
            observer.update(map);
        }
    }

    public final void postAction(String actionId, String type, String scheme, boolean isClosed) {
        final HashMap map = new HashMap();
        map.put("actionId", actionId);
        map.put("actionType", type);
        map.put("actionArg", scheme);
        map.put("isClosed", isClosed);
        // Observers are always notified on the main thread
        mainHandler.post(new Runnable() {
            public final void run() {
                ActionEventBus.this.notifyObservers(map);
            }
        });
    }
}
