package io.selvedex.sdk.domain.action;

import io.selvedex.sdk.domain.ActivityTracker;

/**
 * Clears the saved app config through the tracker; DefaultSdkController.initialize runs it right
 * after start, and the config is fetched again when the session starts.
 */
public final class ShutdownAction {

    private ActivityTracker domain;

    public ShutdownAction(ActivityTracker domain) {
        this.domain = domain;
    }

    public Void execute() {
        domain.clearAll();
        return null;
    }
}
