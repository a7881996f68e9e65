package io.selvedex.sdk.domain.action;

import io.selvedex.sdk.domain.ActivityTracker;

/**
 * Forwards to the tracker's shutdown; DefaultSdkController.initialize runs it right after start.
 */
public final class ShutdownAction {

    private ActivityTracker domain;

    public ShutdownAction(ActivityTracker domain) {
        this.domain = domain;
    }

    public Void execute() {
        domain.shutdown();
        return null;
    }
}
