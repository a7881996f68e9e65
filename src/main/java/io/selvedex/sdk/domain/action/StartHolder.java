/*
 * Holds a tracker in a public field that DefaultSdkController.initialize reads to call
 * startSession.
 */
package io.selvedex.sdk.domain.action;

import io.selvedex.sdk.domain.ActivityTracker;

public final class StartHolder {

    public ActivityTracker domain;

    public StartHolder(ActivityTracker domain) {
        this.domain = domain;
    }
}
