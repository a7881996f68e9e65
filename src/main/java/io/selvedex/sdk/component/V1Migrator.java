/*
 * Moves data from the V1 tables into the current stores. migrate copies the legacy settings and
 * user profile into the DataRegistry and UserPropertyStore once, guarded by the migrated flag. On
 * every call that finds legacy tables, it moves the old events into the EventPackageQueue, saves
 * the queue and the registry, and then drops both tables. After a successful drop, the next call
 * returns false at the first check.
 */
package io.selvedex.sdk.component;

import io.selvedex.sdk.core.AppConfigManager;
import io.selvedex.sdk.storage.SettingValue;
import io.selvedex.sdk.storage.StorageKey;
import io.selvedex.sdk.datasync.DataRegistry;
import io.selvedex.sdk.domain.payload.EventPackage;
import io.selvedex.sdk.domain.payload.MapPayload;
import io.selvedex.sdk.domain.payload.PropertyUpdates;
import io.selvedex.sdk.utils.CommonUtils;

import java.util.Arrays;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public final class V1Migrator {
    private DataRegistry stateStore;
    private UserPropertyStore userProperties;
    public LegacyDbHelper legacyDb;
    private EventPackageQueue packageQueue;

    public V1Migrator(DataRegistry stateStore, UserPropertyStore userProperties, LegacyDbHelper legacyDb, EventPackageQueue packageQueue) {
        this.stateStore = stateStore;
        this.userProperties = userProperties;
        this.legacyDb = legacyDb;
        this.packageQueue = packageQueue;
    }

    /**
     * Adds only the keys the current properties lack, so values already set win over the old
     * profile. The count starts at the current size, so the cap covers the total: with 3
     * properties, a cap of 5 and 4 new keys, 2 are queued and the loop stops, and which 2 depends
     * on the JSON key order.
     */
    private void mergeNewUserProperties(JSONObject prev) {
        try {
            PropertyUpdates updates = new PropertyUpdates();
            MapPayload current = this.userProperties.getSnapshot();
            JSONObject next = CommonUtils.truncate(prev);
            next = CommonUtils.parseValueWithDataType(next, CommonUtils.FixType.PREFIX);
            Iterator keys = next.keys();
            int currentPropertiesCount = current.values.size();

            while(keys.hasNext()) {
                String key = (String)keys.next();
                if(currentPropertiesCount >= AppConfigManager.getInstance().maxPropertyKeys) {
                    AbxLog.d("UserProperties reaches MAX_PROPERTY_KEYS: " + AppConfigManager.getInstance().maxPropertyKeys, true);
                    break;
                }

                if(!current.values.containsKey(key)) {
                    updates.enqueue(key, next.get(key));
                    ++currentPropertiesCount;
                }

            }

            // All changes are applied in one batch after the loop; a JSONException while reading a
            // value skips this call, so nothing from the old profile is applied.
            this.userProperties.applyChanges(updates);
        } catch (JSONException e) {
            AbxLog.e(Arrays.toString(e.getStackTrace()), true);
        }

    }

    /**
     * Queues every old key up to the cap without checking what is already stored. migrate calls
     * this only when the current properties are empty, so with a cap of 100 and 120 old keys, the
     * first 100 in key order are kept.
     */
    private void addUserProperties(JSONObject prev) {
        try {
            PropertyUpdates updates = new PropertyUpdates();
            MapPayload current = userProperties.getSnapshot();
            JSONObject next = CommonUtils.truncate(prev);
            next = CommonUtils.parseValueWithDataType(next, CommonUtils.FixType.PREFIX);
            Iterator keys = next.keys();
            int currentPropertiesCount = current.values.size();

            while(keys.hasNext()) {
                String key = (String)keys.next();
                if(currentPropertiesCount >= AppConfigManager.getInstance().maxPropertyKeys) {
                    AbxLog.d("UserProperties reaches MAX_PROPERTY_KEYS: " + AppConfigManager.getInstance().maxPropertyKeys, true);
                    break;
                }

                updates.enqueue(key, next.get(key));
                ++currentPropertiesCount;
            }

            this.userProperties.applyChanges(updates);
        } catch (JSONException e) {
            AbxLog.e(Arrays.toString(e.getStackTrace()), true);
        }

    }

    public final boolean migrate() {
        // With neither legacy table present, nothing is read or written and false is returned.
        if(!legacyDb.hasLegacyTables()) return false;
        else{
            // Settings and the profile are copied only while the migrated flag is unset; the
            // events below are handled on every call that gets this far.
            if(!stateStore.getFlag(StorageKey.BOOLEAN_IS_MIGRATED)){
                AbxLog.d("Migration V1 to V2 is available. Start migrating!",true);
                String oldUuid = legacyDb.getStringValue("uuid");
                String oldLastFirstOpenId = legacyDb.getStringValue("last_firstopen_id");
                String oldLastDeeplinkId = legacyDb.getStringValue("last_deeplink_id");
                String oldLastOpenId = legacyDb.getStringValue("last_open_id");
                String oldDailyPrevDate = legacyDb.getStringValue("daily_first_open_prev_date");
                String oldRegistrationId = legacyDb.getStringValue("registration_id");
                // Boolean.parseBoolean gives false for null or for any text other than true, so a
                // missing push flag migrates as false.
                boolean oldIsPushEnable = Boolean.parseBoolean(legacyDb.getStringValue("push_enable"));
                boolean oldIsPushEnableOS = Boolean.parseBoolean(legacyDb.getStringValue("push_enable_os"));
                String oldProfile = legacyDb.getStringValue("abx:userProfile");

                stateStore.getString(StorageKey.STRING_UUID,null);
                String lastFirstOpenId = stateStore.getString(StorageKey.STRING_LAST_FIRSTOPEN_ID,null);
                String lastDeeplinkId = stateStore.getString(StorageKey.STRING_LAST_DEEPLINK_ID,null);
                String lastOpenId = stateStore.getString(StorageKey.STRING_LAST_OPEN_ID,null);
                String dailyPrevDate = stateStore.getString(StorageKey.STRING_DAILY_FIRST_OPEN_PREV_DATE,null);
                String registrationId = stateStore.getString(StorageKey.STRING_REGISTRATION_ID,null);
                Boolean isPushEnable = stateStore.getBoolean(StorageKey.BOOLEAN_IS_PUSH_ENABLE);
                Boolean isPushEnableOS = stateStore.getBoolean(StorageKey.BOOLEAN_IS_PUSH_ENABLE_OS);

                // The uuid is written unconditionally, replacing whatever the store holds. The
                // values below are copied only when the store returns null for them, so values
                // already written by the current code win.
                stateStore.putUnit(new SettingValue(StorageKey.STRING_UUID,oldUuid,5,V1Migrator.class.getName(),true));
                AbxLog.d("Migrated uuid = " + oldUuid, true);

                if(lastFirstOpenId == null) {
                    stateStore.putUnit(new SettingValue(StorageKey.STRING_LAST_FIRSTOPEN_ID,oldLastFirstOpenId,5,V1Migrator.class.getName(),true));
                    AbxLog.d("Migrated last_firstopen_id = " +oldLastFirstOpenId, true);
                }

                if(lastDeeplinkId == null) {
                    stateStore.putUnit(new SettingValue(StorageKey.STRING_LAST_DEEPLINK_ID,oldLastDeeplinkId,5,V1Migrator.class.getName(),true));
                    AbxLog.d("Migrated last_deeplink_id = " +oldLastDeeplinkId, true);
                }

                if(lastOpenId == null){
                    stateStore.putUnit(new SettingValue(StorageKey.STRING_LAST_OPEN_ID,oldLastOpenId,5,V1Migrator.class.getName(),true));
                    AbxLog.d("Migrated last_open_id = " +oldLastOpenId, true);

                }

                if(dailyPrevDate == null) {
                    stateStore.putUnit(new SettingValue(StorageKey.STRING_DAILY_FIRST_OPEN_PREV_DATE,oldDailyPrevDate,5,V1Migrator.class.getName(),true));
                    AbxLog.d("Migrated daily_first_open_prev_date = " +oldDailyPrevDate, true);

                }

                if(registrationId == null) {
                    stateStore.putUnit(new SettingValue(StorageKey.STRING_REGISTRATION_ID,oldRegistrationId,5,V1Migrator.class.getName(),true));
                    AbxLog.d("Migrated registration_id = " +oldRegistrationId, true);

                }

                if(isPushEnable == null) {
                    stateStore.putUnit(new SettingValue(StorageKey.BOOLEAN_IS_PUSH_ENABLE,oldIsPushEnable,5,V1Migrator.class.getName(),true));
                    AbxLog.d("Migrated is_push_enable = " +oldIsPushEnable, true);

                }

                if(isPushEnableOS == null) {
                    stateStore.putUnit(new SettingValue(StorageKey.BOOLEAN_IS_PUSH_ENABLE_OS,oldIsPushEnableOS,5,V1Migrator.class.getName(),true));
                    AbxLog.d("Migrated is_push_enable_os = " +oldIsPushEnableOS, true);

                }

                // A null or empty old profile skips the property step entirely.
                if(oldProfile != null && !oldProfile.equals("")) {
                    try{
                        MapPayload current = userProperties.getSnapshot();
                        JSONObject prev = new JSONObject(oldProfile);
                        // An empty current profile takes the whole old one, plus the old
                        // user_snapshot_id.
                        if(current.values.isEmpty()) {
                            addUserProperties(prev);
                            String snapShotId = legacyDb.getStringValue("user_snapshot_id");
                            stateStore.putUnit(new SettingValue(StorageKey.STRING_USER_SNAPSHOT_ID,snapShotId,5,V1Migrator.class.getName(),true));
                        } else {
                            // Only merge the old profile when it belongs to the same user
                            String uid = current.values.containsKey("user_id") ? (String)current.values.get("user_id") : null;
                            // Stored values carry a type prefix, so "string:u1" becomes "u1" to
                            // compare with the plain user_id in the old profile.
                            if(uid != null) {
                                uid = uid.replace("string:","");
                            }
                            String prevUid = prev.has("user_id") ? prev.getString("user_id") : null;
                            // When the user id differs or is absent on either side, the old
                            // profile is dropped rather than merged.
                            if(uid != null && uid.equals(prevUid)) {
                                mergeNewUserProperties(prev);
                            }
                        }
                    } catch (JSONException e) {
                        AbxLog.e(Arrays.toString(e.getStackTrace()), true);
                    }

                    MapPayload current = userProperties.getSnapshot();

                    try {
                        AbxLog.d("UserProperties after migration = " + current.toJson().toString(4), true);
                    } catch (JSONException e) {
                        AbxLog.e(Arrays.toString(e.getStackTrace()), true);
                    }

                }

                // Written after the settings and profile steps, so later calls that still find
                // legacy tables skip straight to the event move.
                stateStore.putUnit(new SettingValue(StorageKey.BOOLEAN_IS_MIGRATED,true,5,V1Migrator.class.getName(),true));
            }

            AbxLog.d("V1 event migration is available. Start migrating!",true);
            // Events are loaded in id order and handed to the queue. The queue and the registry
            // are then saved before the tables are dropped, so the events and the migrated flag
            // are stored before their source goes away.
            packageQueue.mergeEvent(this.legacyDb.loadEvents());
            packageQueue.persistQueue();
            this.stateStore.save();
            // database is null only when the file failed to open, and in that case hasLegacyTables
            // has already returned false above.
            if(legacyDb.database != null){
                legacyDb.database.execSQL("DROP TABLE IF EXISTS string_store");
                legacyDb.database.execSQL("DROP TABLE IF EXISTS events");
                // Rechecks sqlite_master to log whether the drop worked; true is returned either
                // way.
                if(!legacyDb.hasLegacyTables()){
                    AbxLog.d("V1 Database is deleted!",true);
                } else {
                    AbxLog.e("V1 Database is not deleted!",true);
                }
            }
            return true;
        }
    }
}
