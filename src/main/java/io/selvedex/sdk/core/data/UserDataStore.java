/*
 * ensureInitialized fills the DataRegistry with identifiers and saves it once at the end, and
 * DataProvider.init reaches it through load. The advertising lookup is best effort: any failure is
 * logged, the three advertising keys keep their values, and the other ids are still written.
 */
package io.selvedex.sdk.core.data;

import android.content.Context;
import android.provider.Settings;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;

import io.selvedex.sdk.component.AbxLog;
import io.selvedex.sdk.core.provider.DataProvider;
import io.selvedex.sdk.datasync.DataRegistry;
import io.selvedex.sdk.storage.SettingValue;
import io.selvedex.sdk.storage.StorageKey;

import java.util.UUID;

/**
 * Writes the device's ids: the advertising id (ADID, GAID) and its opt-out, the SDK's own ids
 * (UUID, IGAW_ID, kept across runs) and the device id.
 */
public final class UserDataStore extends DataProvider {
    private final DataRegistry registry;
    private final Context context;
    private boolean initialized;

    public UserDataStore(DataRegistry registry, Context context) {
        this.registry = registry;
        this.context = context;
    }

    @Override
    protected void load() {
        ensureInitialized();
    }

    public synchronized void ensureInitialized() {
        // Written again once a delete has wiped the registry.
        if (initialized && registry.getString(StorageKey.STRING_UUID, null) != null) {
            return;
        }
        try {
            // getAdvertisingIdInfo is a blocking call that refuses the main thread; that failure
            // lands in the catch below like any other.
            AdvertisingIdClient.Info info = AdvertisingIdClient.getAdvertisingIdInfo(context);
            // The same id goes under both ADID and GAID, stored as not persistent.
            put(StorageKey.STRING_ADID, info.getId(), false);
            put(StorageKey.STRING_GAID, info.getId(), false);
            put(StorageKey.BOOLEAN_AD_ID_OPT_OUT, info.isLimitAdTrackingEnabled(), false);
        } catch (Exception e) {
            AbxLog.w("Advertising id not available: " + e.getMessage(), true);
        }
        // A UUID or IGAW_ID that already exists is kept; only a missing one gets a new random
        // UUID, stored as persistent.
        keepOrCreate(StorageKey.STRING_UUID);
        keepOrCreate(StorageKey.STRING_IGAW_ID);
        // ANDROID_ID is read again on every run and stored as not persistent.
        put(StorageKey.STRING_DEVICE_ID, Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID), false);
        registry.save();
        initialized = true;
    }

    private void keepOrCreate(StorageKey key) {
        if (registry.getString(key, null) == null) {
            put(key, UUID.randomUUID().toString(), true);
        }
    }

    private void put(StorageKey key, Object value, boolean persistent) {
        registry.putUnit(new SettingValue(key, value, 5, UserDataStore.class.getName(), persistent));
    }
}
