/*
 * execute calls the tracker's requestGdprConsent and returns null; no other state is held.
 */
package io.selvedex.sdk.domain.action;

import io.selvedex.sdk.domain.ActivityTracker;

public final class FlushAction {

    private ActivityTracker domain;

    public FlushAction(ActivityTracker domain) {
        this.domain = domain;
    }

    public Void execute() {
        domain.requestGdprConsent();
        return null;
    }
}
