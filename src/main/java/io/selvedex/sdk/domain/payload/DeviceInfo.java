/*
 * Carries device attributes and serializes them into one flat JSON object whose keys differ from
 * the field names, such as batt_l and batt_c. The constructor only copies its arguments into
 * public fields, and toJson reads the fields at call time.
 */
package io.selvedex.sdk.domain.payload;

import io.selvedex.sdk.utils.EnvironmentUtils;

import org.json.JSONException;
import org.json.JSONObject;

public final class DeviceInfo implements JsonSerializable {

    /**
     * Public and non-final, so any field can change after construction and the next toJson
     * reflects it.
     */
    public String os;
    public String model;
    public String vendor;
    public String resolution;
    public String platform;
    public String carrier;
    public int timeZoneOffset;
    public int deviceTimeType;
    /**
     * Boxed, so unlike the primitive fields it can be null; a null value is dropped from the
     * output by org.json's null put.
     */
    public Boolean isWifiOnly;
    public boolean isPortrait;
    public String network;
    public String language;
    public String country;
    public int batteryLevel;
    public boolean batteryCharging;

    public DeviceInfo(
            String os,
            String model,
            String vendor,
            String resolution,
            String platform,
            String carrier,
            int timeZoneOffset,
            int deviceTimeType,
            Boolean isWifiOnly,
            boolean isPortrait,
            String network,
            String language,
            String country,
            int batteryLevel,
            boolean batteryCharging
    ) {
        this.os = os;
        this.model = model;
        this.vendor = vendor;
        this.resolution = resolution;
        this.platform = platform;
        this.carrier = carrier;
        this.timeZoneOffset = timeZoneOffset;
        this.deviceTimeType = deviceTimeType;
        this.isWifiOnly = isWifiOnly;
        this.isPortrait = isPortrait;
        this.network = network;
        this.language = language;
        this.country = country;
        this.batteryLevel = batteryLevel;
        this.batteryCharging = batteryCharging;
    }

    /**
     * String fields other than country are put directly, so a null os, model or carrier leaves
     * that key out of the object.
     */
    @Override
    public JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("os", os);
        json.put("model", model);
        json.put("vendor", vendor);
        json.put("resolution", resolution);
        json.put("is_portrait", isPortrait);
        json.put("platform", platform);
        json.put("network", network);
        json.put("carrier", carrier);
        json.put("language", language);
        // Only country is passed through nullToJsonNull before being put.
        json.put("country", EnvironmentUtils.nullToJsonNull(country));
        json.put("time_zone_offset", timeZoneOffset);
        json.put("device_time_type", deviceTimeType);
        json.put("is_wifi_only", isWifiOnly);
        // Short keys: batt_l carries batteryLevel and batt_c carries batteryCharging.
        json.put("batt_l", batteryLevel);
        json.put("batt_c", batteryCharging);
        return json;
    }
}
