package io.selvedex.sdk.core;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * The SDK's global runtime flags, one field each.
 */
public final class AppState {
    private static final AppState INSTANCE = new AppState();

    /** The debug app is installed: logs also go to logcat. */
    public final AtomicBoolean qaMode = new AtomicBoolean(false);
    public final AtomicBoolean initialized = new AtomicBoolean(false);
    /** An activity of the app is resumed. */
    public final AtomicBoolean foreground = new AtomicBoolean(false);
    /** A session has started, so events can go out. */
    public final AtomicBoolean started = new AtomicBoolean(false);
    /** The back end's config paused the SDK. */
    public final AtomicBoolean paused = new AtomicBoolean(false);
    /** The back end's config, or the app, stopped the SDK. */
    public final AtomicBoolean allStopped = new AtomicBoolean(false);
    public final AtomicBoolean forgetMe = new AtomicBoolean(false);
    public final AtomicBoolean gdprForgetMeSynced = new AtomicBoolean(false);
    public final AtomicBoolean gdprRequested = new AtomicBoolean(false);
    public final AtomicBoolean inAppMessageShowing = new AtomicBoolean(false);
    public final AtomicBoolean restarting = new AtomicBoolean(false);
    public final AtomicBoolean eventsBlocked = new AtomicBoolean(false);
    public final AtomicBoolean appKeyWrong = new AtomicBoolean(false);
    public final AtomicBoolean appKeyInvalid = new AtomicBoolean(false);
    public final AtomicBoolean connectionBroken = new AtomicBoolean(false);

    private AppState() {
    }

    public static AppState getInstance() {
        return INSTANCE;
    }
}
