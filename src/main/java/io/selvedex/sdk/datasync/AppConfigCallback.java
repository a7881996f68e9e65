/*
 * Handles the reply to the app-config request. A failure only logs the status code. A success
 * passes the response body to AppConfigManager, which saves it into the sync manager's
 * DataRegistry and then loads it back from there.
 */
package io.selvedex.sdk.datasync;

import io.selvedex.sdk.component.AbxLog;
import io.selvedex.sdk.core.AppConfigManager;
import io.selvedex.sdk.network.ResponseCallback;

final class AppConfigCallback implements ResponseCallback {

  final io.selvedex.sdk.datasync.InAppMessageManager syncManager;

  AppConfigCallback(io.selvedex.sdk.datasync.InAppMessageManager syncManager) {
    this.syncManager = syncManager;
  }

  @Override
  public void onFailed(int status) {
    // This path writes nothing to the registry, so any configuration stored earlier stays in
    // place.
    AbxLog.w(
        "AppSyncConfig Failed : Can not get S3 config.json file....  responseCode : " + status,
        true);
  }

  @Override
  public void onSuccess(String response, int status) {
    AbxLog.d("App-Config : connectSuccess ! : " + response, true);
    // 서버통신성공 시 설정을 저장한 뒤 다시 불러온다.
    AppConfigManager.getInstance().saveConfig(response, syncManager.preferences);
    AppConfigManager.getInstance().loadConfig(syncManager.preferences);
  }
}
