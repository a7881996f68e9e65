/*
 * Request body for the device-ID endpoint: toJson writes platform and device_id, and getPath
 * returns ApiEndpoints.DEVICE_ID_PATH.
 */
package io.selvedex.sdk.domain.payload;

import io.selvedex.sdk.domain.ApiEndpoints;

import org.json.JSONException;
import org.json.JSONObject;

public final class DeviceIdPayload implements ApiRequest {

    private String platform = null;
    private String deviceId = null;

    public DeviceIdPayload(String platform, String deviceId) {
        this.platform = platform;
        this.deviceId = deviceId;
    }

    @Override
    public JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        // org.json removes a key on a null put, so a null platform or deviceId leaves that key out
        // of the body.
        json.put("platform", platform);
        json.put("device_id", deviceId);
        return json;
    }

    @Override
    public String getPath() {
        return ApiEndpoints.DEVICE_ID_PATH;
    }
}
