/*
 * Holds the one OsPushEnableObservable instance, created at class initialization and returned by
 * getInstance.
 */
package io.selvedex.sdk.component;

public final class ObserverRegistryHolder {
    private static final OsPushEnableObservable INSTANCE = new OsPushEnableObservable();

    public static OsPushEnableObservable getInstance() {
        return INSTANCE;
    }
}
