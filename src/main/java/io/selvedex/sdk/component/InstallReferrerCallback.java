package io.selvedex.sdk.component;

import android.net.Uri;
import android.os.RemoteException;

import io.selvedex.sdk.utils.CommonUtils;

import java.util.Arrays;
import java.util.concurrent.CountDownLatch;

/**
 * Fills InstallReferrerData from the referrer client's setup result and releases the waiting
 * latch.
 */
public final class InstallReferrerCallback {

	CountDownLatch latch;
	InstallReferrerData data;
	e.a.a.a.c_2 client;

	public InstallReferrerCallback(InstallReferrerData data, e.a.a.a.c_2 client, CountDownLatch latch) {
		this.data = data;
		this.client = client;
		this.latch = latch;
	}

	public void onInstallReferrerSetupFinished(int responseCode) {
		// Only code 0, logged as OK, reads the details. Any other code is only logged.
		if (responseCode != 0) {
			InstallReferrerData.logReferrerResponse(responseCode);
		} else {
			try {
				e.a.a.a.g_2 details = this.client.b();
				data.referrerUrl = details.b();
				if (!CommonUtils.isNullOrEmpty(data.referrerUrl)) {
					try {
						// The referrer is a bare query string. Prefixing a URL lets Uri read its
						// abx_tid parameter.
						String tempUrl = "http://referrer.sdk.example?" + data.referrerUrl;
						Uri uri = Uri.parse(tempUrl);
						String trackingId = uri.getQueryParameter("abx_tid");
						if (!CommonUtils.isNullOrEmpty(trackingId)) {
							data.trackingId = trackingId;
						}
					} catch (Exception exception) {
						AbxLog.e(Arrays.toString(exception.getStackTrace()), true);
					}
				}
				long beginTime = details.c();
				// A zero means no value was reported, so the -1 default stays.
				if (beginTime != 0L) {
					data.installBeginTime = beginTime;
				}

				long endTime = details.a();
				if (endTime != 0L) {
					data.installEndTime = endTime;
				}
			} catch (RemoteException exception) {
				AbxLog.e(Arrays.toString(exception.getStackTrace()), true);
			}
		}

		// Runs after every setup result, success or failure, so a waiting thread is always
		// released.
		client.a();
		latch.countDown();
	}

	public void onInstallReferrerServiceDisconnected() {
		InstallReferrerData.logReferrerResponse(-1);
		// Counts the latch down here too, so a disconnect doesn't leave the waiter blocked.
		latch.countDown();
	}
}
