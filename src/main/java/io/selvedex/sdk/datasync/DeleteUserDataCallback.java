/*
 * Relays the result of the delete-user-data request. Each outcome first calls the sync manager's
 * retryDelete, with true on success and false on failure. Only then is the caller's ResultListener
 * told, and it receives null in both cases, so the manager has already handled the outcome when
 * the caller hears of it.
 */
package io.selvedex.sdk.datasync;

import io.selvedex.sdk.component.AbxLog;
import io.selvedex.sdk.component.ResultListener;
import io.selvedex.sdk.network.ResponseCallback;

final class DeleteUserDataCallback implements ResponseCallback {

  final io.selvedex.sdk.datasync.InAppMessageManager syncManager;
  final ResultListener callback;

  DeleteUserDataCallback(io.selvedex.sdk.datasync.InAppMessageManager syncManager, ResultListener callback) {
    this.syncManager = syncManager;
    this.callback = callback;
  }

  @Override
  public void onFailed(int responseCode) {
    AbxLog.w("Delete User Data API connect failed!! responseCode : " + responseCode, true);
    syncManager.retryDelete(false);
    callback.onFailure(null);
  }

  @Override
  public void onSuccess(String response, int responseCode) {
    AbxLog.d("Delete User Data API connect success!!", true);
    syncManager.retryDelete(true);
    callback.onSuccess(null);
  }
}
