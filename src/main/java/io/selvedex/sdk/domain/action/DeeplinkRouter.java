/*
 * route and execute both just call startNetworkMonitoring on the tracker; execute returns null as
 * its Void result.
 */
package io.selvedex.sdk.domain.action;

import io.selvedex.sdk.domain.ActivityTracker;

/**
 * Starts the tracker's network monitoring (the Wi-Fi ping), which skips sending while paused.
 */
public final class DeeplinkRouter {
    private final ActivityTracker domain;

    public DeeplinkRouter(ActivityTracker domain) {
        this.domain = domain;
    }

    public Void execute() {
        domain.startNetworkMonitoring();
        return null;
    }

    public void route() {
        execute();
    }
}
