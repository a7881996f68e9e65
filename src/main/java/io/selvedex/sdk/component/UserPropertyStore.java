/*
 * Keeps user properties in memory, saves them as JSON under one key in the KeyValueStore, and
 * reloads them in the constructor. applyChanges drains a queue of set and remove items, checks
 * each key, and after each item rewrites the stored JSON from getSnapshot. When anything changed,
 * it writes a new random snapshot id to the DataRegistry. getSnapshot pairs that id with a copy of
 * the property map.
 */
package io.selvedex.sdk.component;

import io.selvedex.sdk.datasync.DataRegistry;
import io.selvedex.sdk.storage.prefs.KeyValueStore;
import io.selvedex.sdk.storage.SettingValue;
import io.selvedex.sdk.storage.StorageKey;
import io.selvedex.sdk.domain.payload.PropertyUpdates;
import io.selvedex.sdk.domain.payload.ItemKind;
import io.selvedex.sdk.domain.payload.MapPayload;
import io.selvedex.sdk.domain.payload.QueueItem;
import io.selvedex.sdk.utils.CommonUtils;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Queue;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public final class UserPropertyStore implements SnapshotProvider {
    private DataRegistry registry;
    private Logger logger;
    private HashMap properties = new HashMap();
    private KeyValueStore storage;

    public UserPropertyStore(KeyValueStore storage, Logger logger, DataRegistry registry) {
        this.storage = storage;
        this.logger = logger;
        this.registry = registry;
        String raw = storage.get("LAST_USER_PROPERTY");
        // With no stored JSON the map starts empty. If the stored text cannot be parsed, the error
        // is logged and the map stays empty.
        if (raw != null) {
            try {
                JSONObject json = new JSONObject(raw);
                Iterator iterator = json.keys();
                while (iterator.hasNext()) {
                    String k = iterator.next().toString();
                    this.properties.put(k, json.get(k));
                }
            } catch (Exception e) {
                this.logger.logError(e.toString());
            }
        }
    }

    @Override
    public final MapPayload getSnapshot() {
        // Copies the entries into a new map so the payload does not share the live map; the values
        // themselves are shared.
        HashMap snapshot = new HashMap();
        for (String key : (Set<String>) this.properties.keySet()) {
            snapshot.put(key, this.properties.get(key));
        }
        // The id is read from the registry and is null when none is stored.
        return new MapPayload(this.registry.getString(StorageKey.STRING_USER_SNAPSHOT_ID, null), snapshot);
    }

    public final Boolean applyChanges(PropertyUpdates updates) {
        boolean changed = false;
        Queue local = updates.queue;
        // Drains the caller's queue, so it is empty when this returns.
        while (!local.isEmpty()) {
            QueueItem item = (QueueItem) local.poll();
            boolean safe = false;
            // Keys are checked in this order: not null or empty, then '-' replaced by '_', then at
            // most 50 characters, then only lowercase letters, digits, '_' and ':'. For example,
            // "User-Age" becomes "User_Age" and is then rejected for its uppercase letters.
            if (!CommonUtils.isNullOrEmpty(item.key)) {
                safe = true;
            } else {
                this.logger.logWarning(String.format("UserProperty Key 에는 빈값이나 null을 사용할 수 없습니다. 호출은 무시됩니다. Input key : %s", new Object[]{item.key}));
            }
            boolean ok = safe;
            if (ok) {
                if (item.key.contains("-")) {
                    this.logger.logWarning(String.format("UserProperty Key 에는 \"-\"를 사용할 수 없습니다. \"_\"으로 대체하여 저장하겠습니다. Input key : %s", new Object[]{item.key}));
                    item.key = item.key.replace('-', '_');
                }
                boolean lengthCheck = true;
                if (item.key.length() > 50) {
                    this.logger.logWarning(String.format("UserProperty Key 는 50자를 넘을 수 없습니다. 호출은 무시됩니다. Input key : %s", new Object[]{item.key}));
                    lengthCheck = false;
                }
                ok = lengthCheck;
                if (lengthCheck) {
                    boolean patternCheck = true;
                    if (!Pattern.matches("^[a-z0-9_:]*$", item.key)) {
                        this.logger.logWarning(String.format("UserProperty Key 는 소문자 알파벳과 숫자만 사용할 수 있습니다. 호출은 무시됩니다. Input key : %s", new Object[]{item.key}));
                        patternCheck = false;
                    }
                    ok = patternCheck;
                }
            }
            if (ok) {
                if (item.type == ItemKind.SET) {
                    // SET stores the value only when the key is absent or the stored value differs
                    // by equals, so setting the same value again counts as no change.
                    if (!this.properties.containsKey(item.key) || !this.properties.get(item.key).equals(item.value)) {
                        this.properties.put(item.key, item.value);
                        changed = true;
                    }
                } else if (item.type == ItemKind.REMOVE) {
                    // REMOVE of a missing key counts as no change, and item kinds other than SET
                    // and REMOVE are ignored.
                    if (this.properties.containsKey(item.key)) {
                        this.properties.remove(item.key);
                        changed = true;
                    }
                }
            }
            // Runs after every item, rejected ones included, so storage is rewritten once per item
            // rather than once per call.
            try {
                this.storage.put("LAST_USER_PROPERTY", getSnapshot().toJson().toString());
            } catch (JSONException e) {
                this.logger.logError(e.toString());
            }
        }
        if (changed) {
            // One new UUID per call that changed anything, however many of its items did.
            this.registry.putUnit(new SettingValue(StorageKey.STRING_USER_SNAPSHOT_ID, UUID.randomUUID().toString(), 5, UserPropertyStore.class.getName(), true));
        }
        return Boolean.valueOf(changed);
    }
}
