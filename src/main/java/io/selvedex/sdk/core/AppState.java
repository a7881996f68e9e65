package io.selvedex.sdk.core;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * The SDK's global runtime flags, one field each.
 */
public final class AppState {
    private static final AppState INSTANCE = new AppState();

    public final AtomicBoolean qaMode = new AtomicBoolean(false);

    private AppState() {
    }

    public static AppState getInstance() {
        return INSTANCE;
    }
}
