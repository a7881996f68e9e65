package io.selvedex.sdk.core.data;

/**
 * Uploads the opens and the end of a session at once; other events wait for the count or timer.
 */
public final class DefaultEventFilter implements EventFilter {
    @Override
    public boolean shouldFlushImmediately(String eventName) {
        return "first_open".equals(eventName) || "deeplink_open".equals(eventName) || "end_session".equals(eventName);
    }
}
