/*
 * Records the outcome of the GDPR forget-me request in the sync manager's DataRegistry. Both
 * outcomes store LONG_GDPR_FORGETME as 1, so the forget-me choice is kept locally either way.
 * LONG_GDPR_FORGETME_SERVER_SYNC is set to 1 on success and 0 on failure. Every write uses
 * priority 5 and is persistent, so it replaces entries of priority 5 or lower and marks the
 * registry dirty for the next save.
 */
package io.selvedex.sdk.datasync;

import io.selvedex.sdk.component.AbxLog;
import io.selvedex.sdk.core.AppState;
import io.selvedex.sdk.storage.SettingValue;
import io.selvedex.sdk.storage.StorageKey;
import io.selvedex.sdk.network.ResponseCallback;

final class GdprCallback implements ResponseCallback {

  final io.selvedex.sdk.datasync.InAppMessageManager syncManager;

  GdprCallback(io.selvedex.sdk.datasync.InAppMessageManager syncManager) {
    this.syncManager = syncManager;
  }

  @Override
  public void onFailed(int responseCode) {
    AbxLog.d("GDPR connect failed!! responseCode : " + responseCode, true);
    syncManager.preferences.putUnit(
        new SettingValue(StorageKey.LONG_GDPR_FORGETME, 1L, 5,
            GdprCallback.class.getName(), true));
    syncManager.preferences.putUnit(
        new SettingValue(StorageKey.LONG_GDPR_FORGETME_SERVER_SYNC, 0L,
            5,
            GdprCallback.class.getName(), true));
  }

  @Override
  public void onSuccess(String response, int responseCode) {
    AbxLog.d("GDPR connect success!!", true);
    syncManager.preferences.putUnit(
        new SettingValue(StorageKey.LONG_GDPR_FORGETME, 1L, 5,
            GdprCallback.class.getName(), true));
    syncManager.preferences.putUnit(
        new SettingValue(StorageKey.LONG_GDPR_FORGETME_SERVER_SYNC, 1L, 5,
            GdprCallback.class.getName(), true));
    // Only success sets the shared in-memory flag; failure leaves it as it was.
    AppState.getInstance().gdprForgetMeSynced.getAndSet(true);
  }
}
