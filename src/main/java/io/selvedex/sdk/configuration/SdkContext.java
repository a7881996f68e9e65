/*
 * Declares the calls an SDK context receives: activity resume, pause and deeplink callbacks,
 * initialization with app and secret keys, recorded events and property updates, new intents, and
 * restart or delete for a user id.
 */
package io.selvedex.sdk.configuration;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import io.selvedex.sdk.component.ResultListener;
import io.selvedex.sdk.storage.SettingValue;
import io.selvedex.sdk.domain.payload.Event;
import io.selvedex.sdk.domain.payload.PropertyUpdates;

/**
 * Lifecycle, initialization and event hooks of the SDK; an implementation receives activity
 * callbacks and applies user property changes.
 */
public interface SdkContext {
    void onEventHandled();

    void onActivityResumed(Activity activity);

    /**
     * initialize reports its outcome through callback and not through a return value, and so do
     * restart and delete.
     */
    void initialize(Context context, String appKey, String secretKey, ResultListener callback);

    void putDataRegistry(SettingValue settingData);

    void onEventRecorded(Event event);

    void onUserEventRecorded(PropertyUpdates updates);

    /**
     * Returns a boxed Boolean, so callers must check for null before unboxing.
     */
    Boolean saveUserPropertyWithoutEvent(PropertyUpdates updates);

    void onPause();

    void onDeeplink(Activity activity);

    void restart(String userId, ResultListener callback);

    void delete(String userId, ResultListener callback);

    void onNewIntent(Intent intent);
}
