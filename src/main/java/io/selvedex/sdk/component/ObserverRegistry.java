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
     * Calls each observer in list order on the calling thread. The iterator runs over the list
     * itself, so changing it from inside update() makes the iterator throw
     * ConcurrentModificationException.
     */
    public final void notifyObservers(String event) {
        Iterator iterator = this.observers.iterator();

        while (iterator.hasNext()) {
            IObserver observer = (IObserver)iterator.next();
            observer.update(event);
        }

    }
}
