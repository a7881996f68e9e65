/*
 * Mutable result holder that InstallReferrerCallback fills in. Both timestamps start at -1, so a
 * reader can tell values the service never supplied. logReferrerResponse logs the name of a
 * referrer response code.
 */
package io.selvedex.sdk.component;

import android.content.Context;

public final class InstallReferrerData {
	public String referrerUrl;
	public String trackingId;
	public long referrerClickTime;
	public long installStartTime;
	public Context context;

	public InstallReferrerData(Context context) {
		this.referrerClickTime = -1L;
		this.installStartTime = -1L;
		this.context = context;
	}

	static void logReferrerResponse(int responseCode) {
		String message;
		// Codes outside -1 to 3 return without logging anything.
		switch (responseCode) {
			case -1:
				message = "InstallReferrerResponse : SERVICE_DISCONNECTED";
				break;
			case 0:
				message = "InstallReferrerResponse : OK";
				break;
			case 1:
				message = "InstallReferrerResponse : SERVICE_UNAVAILABLE";
				break;
			case 2:
				message = "InstallReferrerResponse : FEATURE_NOT_SUPPORTED";
				break;
			case 3:
				message = "InstallReferrerResponse : DEVELOPER_ERROR";
				break;
			default:
				return;
		}
		AbxLog.d(message, true);
	}
}
