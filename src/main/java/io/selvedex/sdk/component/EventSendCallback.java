/*
 * Adapts a network ResponseCallback into a SendResultCallback for one event package. Either HTTP
 * outcome is forwarded with the package the sender was given, and the response is logged
 * afterwards.
 */
package io.selvedex.sdk.component;

import io.selvedex.sdk.network.ResponseCallback;
import io.selvedex.sdk.domain.payload.EventPackage;

final class EventSendCallback implements ResponseCallback {
	final SendResultCallback callback;
	final EventSender sender;
	/**
	 * Holds the EventPackage being sent, despite the field name; both callbacks report it.
	 */
	final EventPackage queue;

	EventSendCallback(EventSender sender, SendResultCallback callback, EventPackage queue) {
		this.sender = sender;
		this.callback = callback;
		this.queue = queue;
	}

	@Override
	public final void onSuccess(String responseString, int responseCode) {
		callback.onSuccess(queue);
		AbxLog.d("Sending event is complete. responseCode : " + responseCode + ", responseString : " + responseString, true);
	}

	@Override
	public final void onFailed(int errorCode) {
		callback.onFailure(queue);
		AbxLog.d("Sending event is failed. responseCode : " + errorCode, true);
	}
}
