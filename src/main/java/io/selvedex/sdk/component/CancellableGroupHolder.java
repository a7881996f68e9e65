/*
 * Holds the one shared CancellableGroup, which each PingScheduler joins when it is constructed.
 */
package io.selvedex.sdk.component;

public final class CancellableGroupHolder {
    private static final CancellableGroup INSTANCE = new CancellableGroup();

    public static CancellableGroup getInstance() {
        return INSTANCE;
    }
}
