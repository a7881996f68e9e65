package io.selvedex.sdk.configuration;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import io.selvedex.sdk.component.ResultListener;
import io.selvedex.sdk.storage.SettingValue;
import io.selvedex.sdk.domain.payload.Event;
import io.selvedex.sdk.domain.payload.EventQueue2;

/**
 * Lifecycle, initialization and event hooks of the SDK; an implementation receives activity
 * callbacks and decides per batch whether events are blocked.
 */
public interface SdkController2 {
    void onStart();

    void onActivityResumed(Activity activity);

    void initialize(Context context, String appKey, String secretKey, ResultListener callback);

    void dispatchMessage(SettingValue settingData);

    void onEventRecorded(Event event);

    void onUserEventRecorded(EventQueue2 eventQueue);

    /**
     * Returns a boxed Boolean, so callers must check for null before unboxing.
     */
    Boolean isEventBlocked(EventQueue2 eventBatch);

    void onStop();

    void onActivityPaused(Activity activity);

    void restart(String uniqueIdKey, ResultListener callback);

    void delete(String deviceId, ResultListener callback);

    void onNewIntent(Intent intent);
}
