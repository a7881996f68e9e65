/*
 * Handles the reply to the in-app message request. A failure only logs. A success passes the
 * response body to the repository's insertApiResponse2Table as a task on the sync manager's
 * executor rather than inline. A JSON error from that insert is logged and dropped.
 */
package io.selvedex.sdk.datasync;

import io.selvedex.sdk.component.AbxLog;
import io.selvedex.sdk.network.ResponseCallback;

import org.json.JSONException;

final class InAppMessageCallback implements ResponseCallback {

  final io.selvedex.sdk.datasync.InAppMessageManager syncManager;

  InAppMessageCallback(io.selvedex.sdk.datasync.InAppMessageManager syncManager) {
    this.syncManager = syncManager;
  }

  private void insertResponse(String result) {
    try {
      syncManager.repository.insertApiResponse2Table(result);
    } catch (JSONException e) {
      AbxLog.d("inserApiResponse2Table jsonerror : " + e, true);
    }
  }

  @Override
  public void onFailed(int responseCode) {
    AbxLog.d("Terminated inAppMessageApiConnection", true);
    AbxLog.d("inAppMessageApiConnection connectFail !! ", true);
  }

  @Override
  public void onSuccess(String response, int responseCode) {
    AbxLog.d("Terminated inAppMessageApiConnection", true);
    AbxLog.d("inAppMessageApiConnection connectSuccess !! response: " + response, true);
    // If the executor is missing or shut down, the response is discarded without being stored.
    if (syncManager.executor != null && !syncManager.executor.isShutdown()) {
      syncManager.executor.submit(() -> insertResponse(response));
    }
  }
}
