/*
 * Static helpers that shape property values before sending: truncation of long strings, type
 * prefixes on values, JSON-to-map copies, UTC timestamps and time-led ids. Both JSON variants go
 * through mapValues. It copies key by key into a new object, so the caller's input is only read
 * and never modified.
 */
package io.selvedex.sdk.utils;

import io.selvedex.sdk.component.AbxLog;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;
import java.util.function.Function;

/**
 * Shared helpers for values, properties, times and ids.
 */
public final class CommonUtils {
    /** Longest property value text; longer strings are cut. */
    private static final int MAX_VALUE_LENGTH = 1024;

    /** Where parseValueWithDataType writes the type: "string:abc", "long:12". */
    public enum FixType {
        PREFIX
    }

    private CommonUtils() {
    }

    public static boolean isNullOrEmpty(String value) {
        return value == null || value.isEmpty();
    }

    /**
     * Cuts string values longer than MAX_VALUE_LENGTH; null gives an empty object.
     */
    public static JSONObject truncate(JSONObject properties) {
        // For example, a 1500-character string becomes its first 1024 characters, while a
        // 1024-character string and all non-strings pass through unchanged.
        return mapValues(properties, value -> value instanceof String && ((String) value).length() > MAX_VALUE_LENGTH
                ? ((String) value).substring(0, MAX_VALUE_LENGTH) : value);
    }

    /**
     * Writes each value with its type: "string:", "long:", "double:" or "boolean:". A value that
     * already carries a type, and JSON null, are kept as they are.
     */
    public static JSONObject parseValueWithDataType(JSONObject properties, FixType fixType) {
        return mapValues(properties, CommonUtils::withDataType);
    }

    /** A copy of the object with each value passed through the function; null gives {}. */
    private static JSONObject mapValues(JSONObject properties, Function<Object, Object> function) {
        JSONObject result = new JSONObject();
        if (properties == null) {
            return result;
        }
        Iterator<String> keys = properties.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            try {
                // opt returns JSONObject.NULL for a JSON null, so nulls reach the function as that
                // marker and not as Java null.
                result.put(key, function.apply(properties.opt(key)));
            } catch (JSONException e) {
                AbxLog.e("CommonUtils: " + e.getMessage(), true);
            }
        }
        return result;
    }

    /**
     * The same conversion for maps, into a new HashMap (empty for null input), in which a Java
     * null value becomes JSONObject.NULL.
     */
    public static Map<String, Object> parseValueWithDataType(Map<String, Object> properties, FixType fixType) {
        Map<String, Object> result = new HashMap<>();
        if (properties != null) {
            for (Map.Entry<String, Object> entry : properties.entrySet()) {
                result.put(entry.getKey(), withDataType(entry.getValue()));
            }
        }
        return result;
    }

    private static Object withDataType(Object value) {
        // Java null and JSON null both come out as JSONObject.NULL.
        if (value == null || value == JSONObject.NULL) {
            return JSONObject.NULL;
        }
        if (value instanceof String) {
            String text = (String) value;
            // Any string that starts with one of the four prefixes is taken as already typed. So
            // "long:12" stays "long:12", while "abc" becomes "string:abc".
            if (text.startsWith("string:") || text.startsWith("long:") || text.startsWith("double:")
                    || text.startsWith("boolean:")) {
                return text;
            }
            return "string:" + text;
        }
        // All whole-number boxes share "long:", e.g. Integer 5 gives "long:5"; Float 2.5f gives
        // "double:2.5".
        if (value instanceof Integer || value instanceof Long || value instanceof Short || value instanceof Byte) {
            return "long:" + value;
        }
        if (value instanceof Float || value instanceof Double) {
            return "double:" + value;
        }
        if (value instanceof Boolean) {
            return "boolean:" + value;
        }
        // Other types, such as a nested JSONObject or JSONArray, are returned untouched.
        return value;
    }

    /**
     * Shallow copy into a HashMap: nested objects stay JSON values, a JSON null stays
     * JSONObject.NULL, and null input gives an empty map.
     */
    public static Map<String, Object> getMapFromJSONObject(JSONObject json) {
        Map<String, Object> map = new HashMap<>();
        if (json == null) {
            return map;
        }
        Iterator<String> keys = json.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            map.put(key, json.opt(key));
        }
        return map;
    }

    /**
     * The current UTC time as "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", the form HttpRequest reads back.
     */
    public static String getCurrentUTCInDBFormat() {
        // createDateFormat builds a new formatter on each call, so no SimpleDateFormat instance is
        // shared between threads.
        return EnvironmentUtils.createDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").format(new Date());
    }

    /**
     * A random UUID whose first part is replaced by the current time in milliseconds (hex), so ids
     * sort by creation time.
     */
    public static String randomUUIDWithCurrentTime() {
        String uuid = UUID.randomUUID().toString();
        // Twelve hex digits of the millisecond clock, of which the last eight replace the UUID's
        // first eight-digit group. For example, 0x123456789AB gives "0123456789ab", so the id
        // starts with "456789ab".
        String time = String.format("%012x", System.currentTimeMillis());
        return time.substring(time.length() - 8) + uuid.substring(8);
    }

    /** The text "null" (as optString gives for JSON null) becomes null. */
    public static String convertNullStringToNull(String value) {
        // Only the exact text "null" is mapped; an empty string is returned as it is.
        return value == null || value.equals("null") ? null : value;
    }

    /**
     * Java null becomes JSONObject.NULL, and anything else is returned unchanged.
     */
    public static Object replaceWithJSONNull(Object value) {
        return EnvironmentUtils.toJsonValue(value);
    }
}
