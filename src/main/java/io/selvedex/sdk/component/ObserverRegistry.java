package io.selvedex.sdk.component;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public final class ObserverRegistry {

    public List observers = new ArrayList();

    private ObserverRegistry() {
    }

    ObserverRegistry(byte unused) {
        this();
    }

    /**
     * Calls each observer in list order on the calling thread. Despite its name, snapshot is the
     * same list, so changing it from inside update() makes the iterator throw
     * ConcurrentModificationException.
     */
    public final void notifyObservers(String event) {
        List snapshot = this.observers;
        Iterator iterator = snapshot.iterator();

        while (iterator.hasNext()) {
            IObserver observer = (IObserver)iterator.next();
            observer.update(event);
        }

    }
}
