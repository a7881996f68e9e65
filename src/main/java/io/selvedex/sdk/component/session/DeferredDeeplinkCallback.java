/*
 * Receives the result of the deferred deeplink request. A failure only logs the response code,
 * while a success hands the raw response body to the shared DeeplinkNotifier.
 */
package io.selvedex.sdk.component.session;

import io.selvedex.sdk.component.AbxLog;
import io.selvedex.sdk.component.DeeplinkNotifier;
import io.selvedex.sdk.component.DeeplinkNotifierHolder;
import io.selvedex.sdk.component.DeeplinkNotifyTask;
import io.selvedex.sdk.network.ResponseCallback;

public final class DeferredDeeplinkCallback implements ResponseCallback {

    final InstallInfoCollector owner;

    public DeferredDeeplinkCallback(final InstallInfoCollector owner) {
        this.owner = owner;
    }

    @Override
    public void onFailed(final int responseCode) {
        AbxLog.d("Terminated FirstOpen", true);
        AbxLog.w("API getDeferredDeeplink connectFail !! ", true);
        AbxLog.d("DeferredDeeplink responseCode : " + responseCode, true);
    }

    @Override
    public void onSuccess(final String resData, final int responseCode) {
        AbxLog.d("Terminated FirstOpen", true);
        AbxLog.i("API getDeferredDeeplink connectSuccess !! " + resData, true);
        final DeeplinkNotifier notifier = DeeplinkNotifierHolder.getInstance();
        // Posting to the notifier's handler runs DeeplinkNotifyTask on that handler's thread
        // instead of on the thread that delivers this response.
        notifier.handler.post(new DeeplinkNotifyTask(notifier, resData));
    }
}
