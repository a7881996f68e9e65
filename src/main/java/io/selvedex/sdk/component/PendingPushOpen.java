/*
 * Pairs an atomic pending flag, false at construction, with a map of values; only code in the same
 * package can construct it.
 */
package io.selvedex.sdk.component;

import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

public final class PendingPushOpen {
    public AtomicBoolean pending;
    /**
     * Left null until assigned; only the flag is initialized here.
     */
    public Map values;

    PendingPushOpen() {
        pending = new AtomicBoolean(false);
    }
}
