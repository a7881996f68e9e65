package io.selvedex.sdk.component;

public final class ObserverRegistryHolder {
    /**
     * One shared registry for the process, created on class load.
     */
    private static final ObserverRegistry2 INSTANCE = new ObserverRegistry2();

    public static ObserverRegistry2 getInstance() {
        return INSTANCE;
    }
}
