/*
 * Relays the result of the restart-SDK request. The sync manager's retryRestart is called first,
 * with true on success and false on failure. Only then is the caller's ResultListener told, and it
 * receives null either way.
 */
package io.selvedex.sdk.datasync;

import io.selvedex.sdk.component.AbxLog;
import io.selvedex.sdk.component.ResultListener;
import io.selvedex.sdk.network.ResponseCallback;

final class RestartSdkCallback implements ResponseCallback {

  final io.selvedex.sdk.datasync.InAppMessageManager syncManager;
  final ResultListener callback;

  RestartSdkCallback(io.selvedex.sdk.datasync.InAppMessageManager syncManager, ResultListener callback) {
    this.syncManager = syncManager;
    this.callback = callback;
  }

  @Override
  public void onFailed(int responseCode) {
    AbxLog.w("Restart SDK API connect failed!! responseCode : " + responseCode, true);
    syncManager.retryRestart(false);
    callback.onFailure(null);
  }

  @Override
  public void onSuccess(String response, int responseCode) {
    AbxLog.d("Restart SDK API connect success!!", true);
    syncManager.retryRestart(true);
    callback.onSuccess(null);
  }
}
