/*
 * Keeps one process-wide config. saveConfig copies the known fields of a JSON string into the
 * DataRegistry and saves it, and loadConfig reads the property-key limit and blocked events back
 * into fields that isEventBlocked uses. saveConfig does not change memory, so loadConfig must
 * follow it before new values take effect.
 */
package io.selvedex.sdk.core;

import io.selvedex.sdk.component.AbxLog;
import io.selvedex.sdk.datasync.DataRegistry;
import io.selvedex.sdk.storage.SettingValue;
import io.selvedex.sdk.storage.StorageKey;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashSet;
import java.util.Set;

/**
 * The app config the back end serves: saved into the registry's S3_CONFIG keys, and the limits
 * read back from there.
 */
public final class AppConfigManager {
    private static final int DEFAULT_MAX_PROPERTY_KEYS = 100;
    private static final AppConfigManager INSTANCE = new AppConfigManager();

    /** The most user-property keys kept. */
    public int maxPropertyKeys = DEFAULT_MAX_PROPERTY_KEYS;
    /** Blocked events, as "group:name" or a bare event name. */
    private final Set<String> blockedEvents = new HashSet<>();

    private AppConfigManager() {
    }

    public static AppConfigManager getInstance() {
        return INSTANCE;
    }

    /**
     * Stores each value the config holds under its S3_CONFIG key; keys it leaves out keep their
     * stored values.
     */
    public void saveConfig(String json, DataRegistry registry) {
        try {
            // A string that can't be parsed throws here before anything is put, so the registry
            // keeps its old values and save is not called.
            JSONObject config = new JSONObject(json);
            // A key that is present but not numeric throws, which ends the method after the
            // earlier keys were put but before save.
            putLong(registry, config, "selvedex_pause", StorageKey.LONG_S3_CONFIG_SELVEDEX_PAUSE);
            putLong(registry, config, "selvedex_all_stop", StorageKey.LONG_S3_CONFIG_SELVEDEX_ALL_STOP);
            putLong(registry, config, "in_app_message_active", StorageKey.LONG_S3_CONFIG_IN_APP_MESSAGE_ACTIVE);
            putLong(registry, config, "app_scan_period", StorageKey.LONG_S3_CONFIG_APP_SCAN_PERIOD);
            putLong(registry, config, "app_scan_stop", StorageKey.LONG_S3_CONFIG_APP_SCAN_STOP);
            putLong(registry, config, "property_key_max", StorageKey.LONG_S3_CONFIG_PROPERTY_KEY_MAX);
            // Stored as the array's JSON text, the form loadConfig parses back, for example
            // ["purchase","shop:view"].
            if (config.has("blocked_evtlist")) {
                put(registry, StorageKey.STRING_S3_CONFIG_BLOCKED_EVTLIST, config.getJSONArray("blocked_evtlist").toString());
            }
            if (config.has("sk_ip_port")) {
                put(registry, StorageKey.STRING_S3_CONFIG_SK_IP_PORT, config.getString("sk_ip_port"));
            }
            if (config.has("sk_ping_version")) {
                put(registry, StorageKey.INT_S3_CONFIG_SK_PING_VERSION, config.getInt("sk_ping_version"));
            }
            if (config.has("sk_ping_period_second")) {
                put(registry, StorageKey.INT_S3_CONFIG_SK_PING_PERIOD_SECOND, config.getInt("sk_ping_period_second"));
            }
            registry.save();
        } catch (JSONException e) {
            AbxLog.e("AppConfig: can't read the config: " + e.getMessage(), true);
        }
    }

    private static void putLong(DataRegistry registry, JSONObject config, String name, StorageKey key) throws JSONException {
        if (config.has(name)) {
            put(registry, key, config.getLong(name));
        }
    }

    private static void put(DataRegistry registry, StorageKey key, Object value) {
        registry.putUnit(new SettingValue(key, value, 5, AppConfigManager.class.getName(), true));
    }

    /** Reads the stored limits and blocked events into memory. */
    public void loadConfig(DataRegistry registry) {
        // The stored long is cast to int, so a value above Integer.MAX_VALUE wraps around.
        maxPropertyKeys = (int) registry.getLong(StorageKey.LONG_S3_CONFIG_PROPERTY_KEY_MAX, DEFAULT_MAX_PROPERTY_KEYS);
        blockedEvents.clear();
        try {
            String stored = registry.getString(StorageKey.STRING_S3_CONFIG_BLOCKED_EVTLIST, null);
            // When no list is stored, an empty array is parsed and the set stays empty; a stored
            // string that is not a JSON array is logged and also leaves the set empty.
            JSONArray blocked = new JSONArray(stored == null ? "[]" : stored);
            for (int i = 0; i < blocked.length(); i++) {
                blockedEvents.add(blocked.getString(i));
            }
        } catch (JSONException e) {
            AbxLog.e("AppConfig: can't read the blocked events: " + e.getMessage(), true);
        }
    }

    /** Drops the saved blocked events and the limits read from the config. */
    public void clear(DataRegistry registry) {
        // Only the blocked list is reset; the other S3_CONFIG keys keep their values, so
        // loadConfig reads the same property limit again.
        put(registry, StorageKey.STRING_S3_CONFIG_BLOCKED_EVTLIST, "[]");
        registry.save();
        loadConfig(registry);
    }

    public boolean isEventBlocked(String name, String group) {
        // Matches a bare name or group:name; for example, with ["shop:view"] the event view in
        // group shop is blocked and view in group home is not, and a null group gives "null:name".
        return blockedEvents.contains(name) || blockedEvents.contains(group + ":" + name);
    }
}
