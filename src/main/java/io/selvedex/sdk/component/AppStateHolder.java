package io.selvedex.sdk.component;

public final class AppStateHolder {
    /**
     * Process-wide single AppState, created eagerly on class load.
     */
    private static final AppState INSTANCE = new AppState();

    public static AppState getInstance() {
        return INSTANCE;
    }
}
