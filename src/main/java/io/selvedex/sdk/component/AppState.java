package io.selvedex.sdk.component;

import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

public final class AppState {
    public AtomicBoolean initialized;
    /**
     * Left null until assigned; only the flag is initialized here.
     */
    public Map values;

    AppState() {
        initialized = new AtomicBoolean(false);
    }
}
