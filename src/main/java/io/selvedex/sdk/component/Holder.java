/*
 * Holds one process-wide ObserverRegistry, created when this class loads.
 */
package io.selvedex.sdk.component;

public final class Holder {

    private static final ObserverRegistry instance = new ObserverRegistry((byte) 0);

    public static ObserverRegistry getInstance() {
        return instance;
    }
}
