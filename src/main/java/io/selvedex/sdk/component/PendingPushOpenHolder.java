/*
 * Gives every caller the same PendingPushOpen, so a flag set in one place is seen everywhere in
 * the process.
 */
package io.selvedex.sdk.component;

public final class PendingPushOpenHolder {
    /**
     * Process-wide single pending push open, created eagerly on class load.
     */
    private static final PendingPushOpen INSTANCE = new PendingPushOpen();

    public static PendingPushOpen getInstance() {
        return INSTANCE;
    }
}
