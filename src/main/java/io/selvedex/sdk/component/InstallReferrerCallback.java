/*
 * Install Referrer API listener that copies referrer details into a shared InstallReferrerData and
 * then releases a CountDownLatch. On a successful setup it reads the referrer string, takes the
 * abx_tid query parameter as the tracking id, and stores the click and install-begin timestamps.
 * On any other response code it only logs. Whether setup finishes or the service disconnects, the
 * latch is counted down so a thread waiting on it can continue.
 */
package io.selvedex.sdk.component;

import android.net.Uri;
import android.os.RemoteException;

import com.android.installreferrer.api.InstallReferrerClient;
import com.android.installreferrer.api.InstallReferrerStateListener;
import com.android.installreferrer.api.ReferrerDetails;

import io.selvedex.sdk.utils.CommonUtils;

import java.util.Arrays;
import java.util.concurrent.CountDownLatch;

public final class InstallReferrerCallback implements InstallReferrerStateListener {

	CountDownLatch latch;
	InstallReferrerData data;
	InstallReferrerClient client;

	public InstallReferrerCallback(InstallReferrerData data, InstallReferrerClient client, CountDownLatch latch) {
		this.data = data;
		this.client = client;
		this.latch = latch;
	}

	@Override
	public void onInstallReferrerSetupFinished(int responseCode) {
		// Only OK reads the details. Any other code is only logged.
		if (responseCode != InstallReferrerClient.InstallReferrerResponse.OK) {
			InstallReferrerData.logReferrerResponse(responseCode);
		} else {
			try {
				// getInstallReferrer can throw RemoteException, which is logged; the data then
				// keeps whatever was set before the failure.
				ReferrerDetails details = this.client.getInstallReferrer();
				data.referrerUrl = details.getInstallReferrer();
				if (!CommonUtils.isNullOrEmpty(data.referrerUrl)) {
					try {
						// The raw referrer is a bare query string, so a fixed URL prefix lets Uri
						// parse it. For a referrer of utm_source=a&abx_tid=xyz, the tracking id
						// becomes xyz.
						Uri uri = Uri.parse("http://referrer.sdk.example?" + data.referrerUrl);
						String trackingId = uri.getQueryParameter("abx_tid");
						// A missing or empty abx_tid leaves any earlier trackingId unchanged.
						if (!CommonUtils.isNullOrEmpty(trackingId)) {
							data.trackingId = trackingId;
						}
					} catch (Exception exception) {
						AbxLog.e(Arrays.toString(exception.getStackTrace()), true);
					}
				}
				long clickTime = details.getReferrerClickTimestampSeconds();
				// A zero timestamp is treated as absent and leaves the -1 default set by
				// InstallReferrerData.
				if (clickTime != 0L) {
					data.referrerClickTime = clickTime;
				}

				long startTime = details.getInstallBeginTimestampSeconds();
				if (startTime != 0L) {
					data.installStartTime = startTime;
				}
			} catch (RemoteException exception) {
				AbxLog.e(Arrays.toString(exception.getStackTrace()), true);
			}
		}

		// The connection is ended on both the OK and non-OK paths before the latch releases the
		// waiter. The disconnect callback only counts down.
		client.endConnection();
		latch.countDown();
	}

	@Override
	public void onInstallReferrerServiceDisconnected() {
		InstallReferrerData.logReferrerResponse(InstallReferrerClient.InstallReferrerResponse.SERVICE_DISCONNECTED);
		latch.countDown();
	}
}
