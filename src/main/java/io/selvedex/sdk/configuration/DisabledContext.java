/*
 * Serves as the SdkContext once the SDK has been disabled. Every lifecycle, event, property and
 * initialize call only logs a warning that a disabled SDK method was called and does nothing else.
 * Delete and restart still work: each hands the caller's user id and listener to a DeleteAction or
 * RestartAction built on the shared ActivityTracker. SdkController installs this context from
 * disableSdk, and its restart handling checks for this type to decide whether to rebuild a working
 * context.
 */
package io.selvedex.sdk.configuration;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import io.selvedex.sdk.component.AbxLog;
import io.selvedex.sdk.component.ResultListener;
import io.selvedex.sdk.domain.ActivityTracker;
import io.selvedex.sdk.domain.action.DeleteAction;
import io.selvedex.sdk.domain.action.RestartAction;
import io.selvedex.sdk.domain.payload.Event;
import io.selvedex.sdk.domain.payload.PropertyUpdates;
import io.selvedex.sdk.storage.SettingValue;

public final class DisabledContext implements SdkContext {

  /**
   * Logs the disable reason at debug level. The handler is kept only so that delete and restart
   * can build their actions.
   */
  public DisabledContext(String msg, ActivityTracker domainHandler) {
    AbxLog.d("ABX SDK가 Disabled 되었습니다. 이유는 = "+msg, true);
    this.domain = domainHandler;
  }
  private final ActivityTracker domain;

  @Override
  public final void onEventHandled() {
    AbxLog.w("Disabled된 ABX SDK의 Method가 호출되었습니다.", false);
  }

  @Override
  public final void onActivityResumed(Activity activity) {
    AbxLog.w("Disabled된 ABX SDK의 Method가 호출되었습니다.", false);
  }

  @Override
  public final void initialize(Context context, String appKey, String secretKey, ResultListener callback) {
    AbxLog.w("Disabled된 ABX SDK의 Method가 호출되었습니다.", true);
  }

  @Override
  public final void onNewIntent(Intent intent) {
    AbxLog.w("Disabled된 ABX SDK의 Method가 호출되었습니다.", false);
  }

  @Override
  public final void putDataRegistry(SettingValue settingValue) {
    AbxLog.w("Disabled된 ABX SDK의 Method가 호출되었습니다.", false);
  }

  @Override
  public final void onEventRecorded(Event event) {
    AbxLog.w("Disabled된 ABX SDK의 Method가 호출되었습니다.", true);
  }
  @Override
  public final void onUserEventRecorded(PropertyUpdates updates) {
    AbxLog.w("Disabled된 ABX SDK의 Method가 호출되었습니다.", true);
  }

  @Override
  public final void delete(String userLocalId, ResultListener callback) {
    AbxLog.d("Delete user data api called!", true);
    // Delete still runs while disabled because SdkController's delete handler calls it on whatever
    // context is current; its listener then disables the SDK again whether the delete succeeds or
    // fails.
    new DeleteAction(domain, callback).execute(userLocalId);
  }

  @Override
  public final Boolean saveUserPropertyWithoutEvent(PropertyUpdates updates) {
    AbxLog.w("Disabled된 ABX SDK의 Method가 호출되었습니다.", true);
    // Returns null rather than true or false, so callers must treat the Boolean as possibly null.
    return null;
  }

  @Override
  public final void onPause() {
    AbxLog.w("Disabled된 ABX SDK의 Method가 호출되었습니다.", false);
  }

  @Override
  public final void onDeeplink(Activity activity) {
    AbxLog.w("Disabled된 ABX SDK의 Method가 호출되었습니다.", false);
  }

  @Override
  public final void restart(String userLocalId, ResultListener callback) {
    AbxLog.d("Restart SDK api called!", true);
    // When this action's listener fires, SdkController sees a DisabledContext and replaces it with
    // a DefaultSdkController before initializing again.
    new RestartAction(domain, callback).execute(userLocalId);
  }
}
