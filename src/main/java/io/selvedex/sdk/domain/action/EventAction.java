/*
 * Forwards one Event to the tracker's logEvent and returns null; the action keeps no other state.
 */
package io.selvedex.sdk.domain.action;

import io.selvedex.sdk.domain.ActivityTracker;
import io.selvedex.sdk.domain.payload.Event;

public final class EventAction {

    private ActivityTracker domain;

    public EventAction(ActivityTracker domain) {
        this.domain = domain;
    }

    public Void execute(Event event) {
        domain.logEvent(event);
        return null;
    }
}
