/*
 * Names are compared exactly and case-sensitively; null or any other name returns false, so that
 * event waits.
 */
package io.selvedex.sdk.core.data;

/**
 * Uploads the start and end of a session and a deeplink open at once; other events wait for the
 * count or the timer.
 */
public final class DefaultEventFilter implements EventFilter {
    @Override
    public boolean shouldFlushImmediately(String eventName) {
        return "start_session".equals(eventName) || "deeplink_open".equals(eventName) || "end_session".equals(eventName);
    }
}
