/*
 * Runs an HttpRequest, sorts its status code into success, retryable error, bad request or other
 * failure, and reports once through the ResponseCallback. handleResponse re-executes the same
 * request on a Timer thread after 10 seconds, up to three times, for retryable codes and for a
 * success whose body is exactly a null deeplink; handleResponseWithoutRetry reports at once. A 400
 * sets app-state flags and disables the SDK. Callbacks after a retry run on the timer thread, not
 * the caller's.
 */
package io.selvedex.sdk.network;

import io.selvedex.sdk.component.AbxLog;
import io.selvedex.sdk.configuration.SdkController;
import io.selvedex.sdk.core.AppState;

import java.util.Timer;
import java.util.TimerTask;

public final class ApiConnectionManager {
    private ResponseCallback callback;
    private Timer retryTimer;
    /**
     * Retries made so far; values 0, 1 and 2 reschedule, so one request can be executed four times
     * in all before onFailed.
     */
    int retryCount = 0;

    public ApiConnectionManager(ResponseCallback callback) {
        this.callback = callback;
    }

    private void scheduleRetry(final HttpRequest request) {

        final ApiConnectionManager self = this;

        // After three retries the last response code goes to onFailed instead of another schedule.
        if (retryCount >= 3) {
            if(this.retryTimer != null) {
                this.retryTimer.cancel();
            }
            AbxLog.d("ApiConnectionManager retry failed. Skip retry uploading events.", true);
            callback.onFailed(request.responseCode);
        } else {

            // A fresh Timer each time, since a cancelled Timer cannot schedule again.
            retryTimer = new Timer();
            retryTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    // This task is the timer's last, so its thread ends with it.
                    retryTimer.cancel();
                    AbxLog.d("ApiConnectionManager retry : (" + (retryCount + 1) + "/3)", true);
                    retryCount++;
                    self.handleResponse(request);
                }
            }, 10000L);
        }
    }

    public final void handleResponse(final HttpRequest request) {
        String result = request.execute();
        if (request.isSuccess()) {

            // A success whose body is exactly a null deeplink is retried as not ready yet; any
            // other body, null included, goes to onSuccess.
            if (result != null && result.equals("{\"deeplink\":null}")) {
                scheduleRetry(request);
            } else {
                callback.onSuccess(result, request.responseCode);
            }

        } else if (request.isRetryableError()) {

            AppState.getInstance().appKeyWrong.getAndSet(true);
            AbxLog.w("Warning!! :: wrong appkey : " + result, true);
            scheduleRetry(request);

        } else if (request.isBadRequest()) {

            // A 400 is final: the flags are set and the whole SDK is disabled before failure is
            // reported.
            AppState.getInstance().appKeyInvalid.getAndSet(true);
            AppState.getInstance().connectionBroken.getAndSet(true);
            AppState.getInstance().appKeyWrong.getAndSet(true);
            AbxLog.w("Warning!! :: Appkey is not valid. " + result, true);
            AbxLog.d("Broken connection to SelveDexRm. Skip retry uploading events. " + result, true);
            SdkController.getInstance().disableSdk("SelvedexAllStop");
            callback.onFailed(request.responseCode);

        } else {

            AbxLog.d("Broken connection to SelveDexRm. Skip retry uploading events. " + result, true);
            callback.onFailed(request.responseCode);
        }
    }

    /**
     * Same classification with no retry: every non-success calls onFailed at once, and a
     * null-deeplink body reaches onSuccess like any other.
     */
    public final void handleResponseWithoutRetry(final HttpRequest request) {
        String result = request.execute();
        if (request.isSuccess()) {

            callback.onSuccess(result, request.responseCode);

        } else if (request.isRetryableError()) {

            AppState.getInstance().appKeyWrong.getAndSet(true);
            AbxLog.w("Warning!! :: wrong appkey : " + result, true);
            callback.onFailed(request.responseCode);

        } else if (request.isBadRequest()) {

            AppState.getInstance().appKeyInvalid.getAndSet(true);
            AppState.getInstance().connectionBroken.getAndSet(true);
            AppState.getInstance().appKeyWrong.getAndSet(true);
            AbxLog.w("Warning!! :: Appkey is not valid. " + result, true);
            AbxLog.w("Broken connection to SelveDexRm. Skip retry uploading events. " + result, true);
            SdkController.getInstance().disableSdk("SelvedexAllStop");
            callback.onFailed(request.responseCode);

        } else {

            AbxLog.d("Broken connection to SelveDexRm. Skip retry uploading events. " + result, true);
            callback.onFailed(request.responseCode);
        }
    }
}
