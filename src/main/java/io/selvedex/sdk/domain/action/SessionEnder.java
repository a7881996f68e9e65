/*
 * Wraps the ActivityTracker given at construction; callers can replace it through the public
 * field.
 */
package io.selvedex.sdk.domain.action;

import io.selvedex.sdk.domain.ActivityTracker;

/**
 * Only holds a tracker in a public, mutable field and has no behaviour of its own.
 */
public final class SessionEnder {
    public ActivityTracker domain;

    public SessionEnder(ActivityTracker domain) {
        this.domain = domain;
    }
}
