/*
 * Declares what the SDK hands to its domain layer: activity resume and pause, session start, pause
 * and stop, event logging, config and consent requests, and deleting or restarting data for a user
 * id.
 */
package io.selvedex.sdk.domain;

import android.app.Activity;

import io.selvedex.sdk.component.ResultListener;
import io.selvedex.sdk.domain.payload.Event;
import io.selvedex.sdk.domain.payload.PropertyUpdates;

/**
 * The SDK's domain: events, sessions, in-app messages and the requests to the back end.
 */
public interface ActivityTracker {
    /**
     * Returns a boxed Boolean, so the result can be null.
     */
    Boolean checkCondition(PropertyUpdates updates);

    void clearAll();

    void onActivityResumed(Activity activity);

    void onActivityPaused(Activity activity);

    void logEvent(Event event);

    void showInAppMessage(String eventName);

    void deleteSdkData(String userId, ResultListener listener);

    void restartSdk(String userId, ResultListener listener);

    void startSession();

    void pauseSession();

    void stopSession();

    void requestAppConfig();

    void requestGdprConsent();

    void startNetworkMonitoring();

    void scheduleFrequencyReset();

    void dismissCurrentView();

    void shutdown();

    void fetchInAppMessages();
}
