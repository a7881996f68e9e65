/*
 * Makes one yes-or-no decision per event, from its name alone.
 */
package io.selvedex.sdk.core.data;

/**
 * Decides which events are uploaded as soon as they are queued.
 */
public interface EventFilter {
    boolean shouldFlushImmediately(String eventName);
}
