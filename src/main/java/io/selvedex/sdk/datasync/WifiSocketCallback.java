/*
 * Reacts to network changes reported through Android's ConnectivityManager. When a network becomes
 * available and GDPR forget-me is off, it sends one UDP payload, built by the ping scheduler, to
 * the address stored in the config registry. It then reports the result code to the scheduler's
 * listener. When the network is lost, it cancels the scheduler.
 */
package io.selvedex.sdk.datasync;

import android.net.ConnectivityManager;
import android.net.Network;

import io.selvedex.sdk.component.AbxLog;
import io.selvedex.sdk.component.PingScheduler;
import io.selvedex.sdk.configuration.SdkController;
import io.selvedex.sdk.core.AppState;
import io.selvedex.sdk.storage.StorageKey;
import io.selvedex.sdk.network.ListenerHolder;
import io.selvedex.sdk.network.UdpSender;

final class WifiSocketCallback extends ConnectivityManager.NetworkCallback {

  final io.selvedex.sdk.datasync.InAppMessageManager syncManager;

  WifiSocketCallback(io.selvedex.sdk.datasync.InAppMessageManager syncManager) {
    super();
    this.syncManager = syncManager;
  }

  @Override
  public void onAvailable(Network network) {
    super.onAvailable(network);
    PingScheduler pingScheduler = syncManager.networkMonitor;

    String reason;
    if (!SdkController.getInstance().isGdprForgetMe()) {
      reason = "Wifi is connected!";
      AbxLog.d("SKB:: " + reason, true);
      // The fallback string is used only when the registry has no STRING entry for this key.
      String serverIp = pingScheduler.configStore.getString(StorageKey.STRING_S3_CONFIG_SK_IP_PORT,
          "12700000000104200");
      UdpSender sender = new UdpSender(serverIp, pingScheduler.buildPayload());
      ListenerHolder callback = pingScheduler.connector;
      // Checked after the sender is built but before sending, so a paused app sends nothing and
      // neither listener method is called.
      if (AppState.getInstance().paused.get()) {
        AbxLog.d("SocketClientManager :: Skip request due to pause state", true);
        return;
      }
      sender.send();
      int statusCode = sender.resultCode;
      // Only result codes 200 and 201 count as success; any other code goes to onFailure.
      if (statusCode == 200 || statusCode == 201) {
        callback.listener.onSuccess();
        return;
      }

      callback.listener.onFailure();
    } else {
      reason = "Cannot connect due to gdpr setting || DRState. Cancel repeat.";
      AbxLog.d("SKB:: " + reason, true);
    }
  }

  @Override
  public void onLost(Network network) {
    super.onLost(network);

    PingScheduler pingScheduler = syncManager.networkMonitor;
    String reason = "Wifi is disconnected! Cancel repeat.";
    AbxLog.d("SKB:: " + reason, true);
    pingScheduler.cancel();
  }
}
