/*
 * Request handler that sends one EventPackage to the server. It checks the package, network
 * connectivity and the forget-me flag in that order, and reports failure through the callback for
 * the last two checks. It then builds common data, wraps that data with the package into a batch
 * request, and hands the request to ApiConnectionManager with an EventSendCallback that forwards
 * the HTTP result.
 */
package io.selvedex.sdk.component;

import android.content.Context;

import io.selvedex.sdk.core.AppState;
import io.selvedex.sdk.event.builder.CommonInfoBuilder;
import io.selvedex.sdk.event.builder.EventBatchBuilder;
import io.selvedex.sdk.core.data.ConfigStore;
import io.selvedex.sdk.datasync.DataRegistry;
import io.selvedex.sdk.network.ApiConnectionManager;
import io.selvedex.sdk.network.HttpRequest;
import io.selvedex.sdk.domain.payload.ApiRequest;
import io.selvedex.sdk.domain.payload.EventPackage;
import io.selvedex.sdk.domain.payload.JsonSerializable;
import io.selvedex.sdk.utils.EnvironmentUtils;

import java.util.Arrays;

import org.json.JSONException;

public final class EventSender implements RequestHandler {
	private DataRegistry registry;
	private Context context;
	private ConfigStore configStore;

	public EventSender(DataRegistry registry, Context context, ConfigStore configStore) {
		this.registry = registry;
		this.context = context;
		this.configStore = configStore;
	}

	@Override
	public final void handle(EventPackage queue, SendResultCallback callback) {
		// Returns without calling the callback, so a package rejected here is neither marked sent
		// nor re-queued, and uploadQueued has already removed it.
		if (queue == null || queue.events == null) {
			AbxLog.d("Invalid eventPackage!", true);
			return;
		}

		if (!EnvironmentUtils.isNetworkConnected(this.context)) {
			AbxLog.e("Fail to sending event. You are not connected to the network.", true);
			//Not Connected To Network..
			callback.onFailure(queue);
			return;
		}

		// Sending is also refused while the forget-me flag is set, with the same re-queue effect.
		if (AppState.getInstance().forgetMe.get()) {
			AbxLog.d("GdprForgetMe is true", true);
			callback.onFailure(queue);
			return;
		}

		// Common data is built anew on each call rather than cached.
		JsonSerializable commonData = new CommonInfoBuilder(registry, context, configStore).buildCommonData();
		ApiRequest batch = (ApiRequest) new EventBatchBuilder(commonData, queue).buildBatch();

		ApiConnectionManager connectionManager =
				new ApiConnectionManager(new EventSendCallback(this, callback, queue));

		try {
			// If the batch cannot be serialized for this log line, the JSONException skips the
			// request and no callback runs, so the package is neither re-queued nor marked sent.
			AbxLog.d(batch.toJson().toString(4), true);

			connectionManager.handleResponseWithoutRetry(
					new HttpRequest(registry, context)
							.setup(batch));
		} catch (JSONException e) {
			AbxLog.e("updateServer >> JSONException: " + e.toString(), true);
			AbxLog.e(Arrays.toString(e.getStackTrace()), true);
		}
	}
}
