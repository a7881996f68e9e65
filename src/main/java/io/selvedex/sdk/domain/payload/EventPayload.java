/*
 * Holds one tracked event and converts it to and from JSON. fromJson reads location and param
 * leniently: an absent key or malformed nested object is logged and leaves that field null. The
 * remaining strings go through optString and convertNullStringToNull, and the two longs default to
 * 0. toJson copies param into a fresh object, writes location only when it has an lwid, and
 * substitutes empty objects for missing user_properties and ci.
 */
package io.selvedex.sdk.domain.payload;

import io.selvedex.sdk.component.AbxLog;
import io.selvedex.sdk.utils.CommonUtils;
import io.selvedex.sdk.utils.EnvironmentUtils;

import java.util.Arrays;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public final class EventPayload implements JsonSerializable {

    public final String lastFirstopenId;
    public final String lastDeeplinkId;
    public final String lastOpenId;
    public final String prevId;
    public final String eventDatetime;
    public final String group;
    public final String eventName;
    /**
     * Raw map; toJson treats its keys as Strings, so a non-String key throws ClassCastException
     * during serialization.
     */
    public final Map param;
    public final long sessionInterval;
    public final long sessionLength;
    public final String logId;
    public final String sessionId;
    public final Location location;
    public final String userSnapshotId;
    public final JSONObject userProperties;
    /**
     * Read from and written to the ci key; unlike the other fields it is private.
     */
    private final JSONObject customInfo;

    public EventPayload(
            String lastFirstopenId,
            String lastDeeplinkId,
            String lastOpenId,
            String prevId,
            String eventDatetime,
            String group,
            String eventName,
            Map param,
            long sessionInterval,
            long sessionLength,
            String logId,
            String sessionId,
            Location location,
            String userSnapshotId,
            JSONObject userProperties,
            JSONObject ci
    ) {
        this.lastFirstopenId = lastFirstopenId;
        this.lastDeeplinkId = lastDeeplinkId;
        this.lastOpenId = lastOpenId;
        this.prevId = prevId;
        this.eventDatetime = eventDatetime;
        this.group = group;
        this.eventName = eventName;
        this.param = param;
        this.sessionInterval = sessionInterval;
        this.sessionLength = sessionLength;
        this.logId = logId;
        this.sessionId = sessionId;
        this.location = location;
        this.userSnapshotId = userSnapshotId;
        this.userProperties = userProperties;
        this.customInfo = ci;
    }

    /**
     * Never passes a JSONException to the caller, and each nested read has its own try, so a bad
     * location does not stop param from being read.
     */
    public static EventPayload fromJson(JSONObject json) {
        Location location = null;
        try {
            // get throws when the key is absent, so a payload without location logs a stack trace.
            // A JSON null fails the instanceof test and is skipped quietly. A location missing lat
            // or lng throws from getDouble and leaves location null.
            if (json.get("location") instanceof JSONObject) {
                location = new Location(
                        CommonUtils.convertNullStringToNull(json.getJSONObject("location").getString("lwid")),
                        json.getJSONObject("location").getDouble("lat"),
                        json.getJSONObject("location").getDouble("lng"));
            }
        } catch (JSONException e) {
            AbxLog.e(Arrays.toString(e.getStackTrace()), true);
        }

        Map param = null;
        try {
            // Same handling as location: only a JSON object value is converted to a Map through
            // getMapFromJSONObject.
            if (json.get("param") instanceof JSONObject) {
                param = CommonUtils.getMapFromJSONObject(json.getJSONObject("param"));
            }
        } catch (JSONException e) {
            AbxLog.e(Arrays.toString(e.getStackTrace()), true);
        }
        // optString yields an empty string for absent keys before conversion. optLong yields 0 for
        // a missing session_interval or session_length. optJSONObject yields null for a missing or
        // non-object user_properties or ci.
        return new EventPayload(
                CommonUtils.convertNullStringToNull(json.optString("last_firstopen_id")),
                CommonUtils.convertNullStringToNull(json.optString("last_deeplink_id")),
                CommonUtils.convertNullStringToNull(json.optString("last_open_id")),
                CommonUtils.convertNullStringToNull(json.optString("prev_id")),
                CommonUtils.convertNullStringToNull(json.optString("event_datetime")),
                CommonUtils.convertNullStringToNull(json.optString("group")),
                CommonUtils.convertNullStringToNull(json.optString("event_name")),
                param,
                json.optLong("session_interval"),
                json.optLong("session_length"),
                CommonUtils.convertNullStringToNull(json.optString("log_id")),
                CommonUtils.convertNullStringToNull(json.optString("session_id")),
                location,
                CommonUtils.convertNullStringToNull(json.optString("user_snapshot_id")),
                json.optJSONObject("user_properties"),
                json.optJSONObject("ci")
        );
    }

    @Override
    public JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        // Fields put directly, such as last_firstopen_id, event_datetime and log_id, lose their
        // key when null because org.json removes a key on a null put.
        json.put("last_firstopen_id", lastFirstopenId);
        json.put("last_deeplink_id", EnvironmentUtils.nullToJsonNull(lastDeeplinkId));
        json.put("last_open_id", lastOpenId);
        json.put("prev_id", EnvironmentUtils.nullToJsonNull(prevId));
        json.put("event_datetime", eventDatetime);
        json.put("group", group);
        json.put("event_name", eventName);
        // A null map becomes JSON null while an empty map becomes {}; entries are then copied into
        // the new object one by one.
        json.put("param", param != null ? new JSONObject() : JSONObject.NULL);
        if (param != null) {
            for (String key : (Set<String>) param.keySet()) {
                ((JSONObject) json.get("param")).put(key, param.get(key));
            }
        }
        json.put("session_interval", sessionInterval);
        json.put("session_length", sessionLength);
        json.put("log_id", logId);
        json.put("session_id", EnvironmentUtils.nullToJsonNull(sessionId));
        // A location without lwid is sent as null
        json.put("location", location != null && location.lwid != null ? new JSONObject() : JSONObject.NULL);
        // Example: Location(null, 37.5, 127.0) is written as location: null, so a later fromJson
        // yields no location and the coordinates are lost.
        if (location != null && location.lwid != null) {
            json.getJSONObject("location").put("lwid", location.lwid);
            json.getJSONObject("location").put("lat", location.lat);
            json.getJSONObject("location").put("lng", location.lng);
        }
        json.put("user_snapshot_id", EnvironmentUtils.nullToJsonNull(userSnapshotId));
        // These two keys are never null in the output; a null field becomes {}, which fromJson's
        // optJSONObject later reads back as an empty object rather than null.
        json.put("user_properties", userProperties != null ? userProperties : new JSONObject());
        json.put("ci", customInfo != null ? customInfo : new JSONObject());
        return json;
    }
}
