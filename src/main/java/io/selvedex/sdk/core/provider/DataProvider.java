/*
 * Subclasses supply load; init runs it, marks the provider initialized, and then tells every
 * listener added so far, in the order they were added.
 */
package io.selvedex.sdk.core.provider;

import java.util.ArrayList;
import java.util.List;

/**
 * Writes a group of values into the DataRegistry when initialized, and tells its listeners.
 */
public abstract class DataProvider {
    private final List<ProviderListener> listeners = new ArrayList<>();
    /**
     * Never reset, so a second init runs load again and tells every listener again.
     */
    private boolean initialized;

    /** Writes the provider's values; a second call writes nothing. */
    protected abstract void load();

    public final void init() {
        load();
        initialized = true;
        for (ProviderListener listener : listeners) {
            listener.onInitialized();
        }
    }

    /** A listener added after init is told at once. */
    public final void addListener(ProviderListener listener) {
        listeners.add(listener);
        if (initialized) {
            listener.onInitialized();
        }
    }
}
