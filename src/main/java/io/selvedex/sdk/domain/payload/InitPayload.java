/*
 * Immutable body of the app initialize request. toJson nests the identity and device info objects
 * under their own keys beside flat string fields such as appkey and sdk_version.
 */
package io.selvedex.sdk.domain.payload;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * POJO of App initialize request object
 */
public final class InitPayload implements JsonSerializable {

    public final String requestDatetime;
    /**
     * Must be non-null, like deviceInfo, because toJson calls toJson on both without a check.
     */
    public final DeviceIds identity;
    public final DeviceInfo deviceInfo;
    public final String packageName;
    public final String appKey;
    public final String apiVersion;
    public final String sdkVersion;
    public final String installer;
    public final String appVersion;
    public final String buildId;

    public InitPayload(
            String requestDatetime,
            DeviceIds identity,
            DeviceInfo deviceInfo,
            String packageName,
            String appKey,
            String apiVersion,
            String sdkVersion,
            String installer,
            String appVersion,
            String buildId
    ) {
        this.requestDatetime = requestDatetime;
        this.identity = identity;
        this.deviceInfo = deviceInfo;
        this.packageName = packageName;
        this.appKey = appKey;
        this.apiVersion = apiVersion;
        this.sdkVersion = sdkVersion;
        this.installer = installer;
        this.appVersion = appVersion;
        this.buildId = buildId;
    }

    @Override
    public JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("request_datetime", requestDatetime);
        json.put("identity", identity.toJson());
        json.put("device_info", deviceInfo.toJson());
        // Each of the remaining string fields is put directly, so a null value drops its key from
        // the request.
        json.put("package_name", packageName);
        json.put("appkey", appKey);
        json.put("api_version", apiVersion);
        json.put("sdk_version", sdkVersion);
        json.put("installer", installer);
        json.put("app_version", appVersion);
        json.put("build_id", buildId);
        return json;
    }
}
