/*
 * Turns one Event into the EventPayload sent to the server, enriching it with state held in the
 * DataRegistry. The caller assigns sessionInfo and then calls build. build pulls location, the
 * last first-open, deep-link and open ids, the previous event id and the session id from storage,
 * and stamps a time. It also splits the property snapshot from the SnapshotProvider into two JSON
 * objects: entries without the abxwalterci_ prefix and entries with it.
 */
package io.selvedex.sdk.event.builder;

import io.selvedex.sdk.component.AbxLog;
import io.selvedex.sdk.component.SnapshotProvider;
import io.selvedex.sdk.domain.ApiEndpoints;
import io.selvedex.sdk.domain.payload.Event;
import io.selvedex.sdk.domain.payload.EventPayload;
import io.selvedex.sdk.domain.payload.Location;
import io.selvedex.sdk.domain.payload.JsonSerializable;
import io.selvedex.sdk.domain.payload.MapPayload;
import io.selvedex.sdk.datasync.DataRegistry;
import io.selvedex.sdk.storage.StorageKey;
import io.selvedex.sdk.utils.CommonUtils;

import java.util.Arrays;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public final class EventPayloadBuilder {
    SnapshotProvider propertyStore;
    /**
     * Must be assigned before build is called; build reads it with no null check and throws a
     * NullPointerException when it is null.
     */
    public Event sessionInfo;
    DataRegistry storage;

    public EventPayloadBuilder(SnapshotProvider propertyStore, DataRegistry storage) {
        this.propertyStore = propertyStore;
        this.storage = storage;
    }

    /**
     * The event's own prev id wins. Otherwise the stored PREV_ID is used, which may be null.
     */
    private String resolvePrevId(Event session) {
        if (session.prevId != null) {
            return session.prevId;
        } else {
            return storage.getString(StorageKey.STRING_PREV_ID, null);
        }
    }

    /**
     * end_session events use the last end-session id. Every other event uses the last created
     * session id.
     */
    private String resolveSessionId(String eventName) {
        if ("end_session".equals(eventName)) {
            return storage.getString(StorageKey.STRING_LAST_END_SESSION_ID, null);
        } else {
            return storage.getString(StorageKey.STRING_LAST_CREATED_SESSION_ID, null);
        }
    }

    private static String resolveDatetime(Event session) {
        // Events with no time in value are stamped with the current time.
        return session.eventDatetime != null ? session.eventDatetime : CommonUtils.getCurrentUTCInDBFormat();
    }

    /**
     * Takes each snapshot entry without the abxwalterci_ prefix, the complement of
     * buildCustomProperties, so every entry is considered by exactly one of the two. Keys listed
     * in AbxPropertyKeys get abx: and the rest get c:, so an unlisted key level becomes c:level. A
     * JSONException ends the loop, and the entries added so far are returned.
     */
    private static JSONObject buildAbxProperties(MapPayload bundle) {
        JSONObject readonlyProps = new JSONObject();
        try {
            Set<Map.Entry<String, Object>> entries = bundle.values.entrySet();
            for (Map.Entry<String, Object> entry : entries) {
                String key = entry.getKey();
                Object value = entry.getValue();
                if (key.startsWith("abxwalterci_")) { continue; }
                String propKey = ApiEndpoints.AbxPropertyKeys.contains(key) ? "abx:" + key : "c:" + key;
                readonlyProps.put(propKey, value);
            }
        } catch (JSONException e) {
            AbxLog.e(Arrays.toString(e.getStackTrace()), true);
        }
        return readonlyProps;
    }

    private static JSONObject buildCustomProperties(MapPayload bundle) {
        JSONObject abxProps = new JSONObject();
        try {
            Set<Map.Entry<String, Object>> params = bundle.values.entrySet();
            for(Map.Entry<String,Object> entry: params) {
                String key = entry.getKey();
                Object value = entry.getValue();
                if (key.startsWith("abxwalterci_")) {
                    // replace removes every occurrence of the prefix, not only the leading one.
                    // The stripped key is checked against AbxEventKeys, not AbxPropertyKeys, so
                    // abxwalterci_foo becomes c:foo when foo is unlisted.
                    key = key.replace("abxwalterci_", "");
                    String propKey = ApiEndpoints.AbxEventKeys.contains(key) ? "abx:" + key : "c:" + key;
                    abxProps.put(propKey, value);
                }
            }

        } catch (JSONException e) {
            AbxLog.e(Arrays.toString(e.getStackTrace()), true);
        }
        return abxProps;
    }

    /**
     * Reads storage on every call, so the ids reflect what is stored at that moment.
     * RestartEventBuilder stores its first-open and open ids before calling this, so those ids
     * appear in the payload.
     */
    public final JsonSerializable build() {
        // With location listening turned off, events carry no location.
        String lwid = Boolean.FALSE.equals(storage.getBoolean(StorageKey.BOOLEAN_LOCATION_PERMISSION_GRANTED))
                ? null : storage.getString(StorageKey.STRING_LOCATION_LWID, null);
        // Latitude and longitude are read even when the permission flag is FALSE; only lwid is
        // withheld.
        Double lat = storage.getDouble(StorageKey.DOUBLE_LOCATION_LAT);
        Double lng = storage.getDouble(StorageKey.DOUBLE_LOCATION_LNG);
        Location geo = new Location(lwid, lat, lng);
        MapPayload properties = this.propertyStore.getSnapshot();
        String firstId = storage.getString(StorageKey.STRING_LAST_FIRSTOPEN_ID, null);
        String abxiId = storage.getString(StorageKey.STRING_LAST_DEEPLINK_ID, null);
        String openId = storage.getString(StorageKey.STRING_LAST_OPEN_ID, null);
        // Storage is used only when the event carries no prev id, so a caller's write to PREV_ID
        // before build takes effect here.
        String prevId = resolvePrevId(sessionInfo);
        String datetime = resolveDatetime(sessionInfo);
        String group = sessionInfo.group;
        String eventName = sessionInfo.eventName;
        Map<String, Object> attributes = sessionInfo.attributes;
        long sessionInterval = sessionInfo.sessionInterval;
        long sessionLength = sessionInfo.sessionLength;
        String eventId = sessionInfo.eventId;

        // The session id depends on the event name, not on sessionInfo.
        String sessionId = resolveSessionId(eventName);

        String userSnapshotId = properties.snapshotId;

        JSONObject abxProps = buildAbxProperties(properties);
        JSONObject cstProps = buildCustomProperties(properties);

        return new EventPayload(firstId, abxiId, openId, prevId, datetime, group, eventName, attributes,
                sessionInterval, sessionLength, eventId, sessionId, geo, userSnapshotId, abxProps, cstProps);
    }
}
