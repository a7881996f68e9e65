/*
 * Gathers device, locale, network, battery and package facts from the Context and puts each into
 * the DataRegistry under its StorageKey. ensureLoaded does the work, whether DataProvider.init
 * calls it or a caller does directly, and it is synchronized so that two threads can't collect at
 * once. The values are a snapshot: orientation, network and battery are not refreshed while
 * STRING_OS stays stored.
 */
package io.selvedex.sdk.core.data;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.BatteryManager;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.text.format.DateFormat;
import android.util.DisplayMetrics;

import io.selvedex.sdk.configuration.CoreWrapper;
import io.selvedex.sdk.core.provider.DataProvider;
import io.selvedex.sdk.datasync.DataRegistry;
import io.selvedex.sdk.storage.SettingValue;
import io.selvedex.sdk.storage.StorageKey;

import java.util.Locale;
import java.util.TimeZone;

/**
 * Writes the device and app values that the request builders read (OS, model, ... build id).
 */
public final class ConfigStore extends DataProvider {
    private final DataRegistry registry;
    private final Context context;
    /**
     * Set only at the end of a complete run, so an exception part way through leaves it false and
     * the next call collects everything again.
     */
    private boolean loaded;

    public ConfigStore(DataRegistry registry, Context context) {
        this.registry = registry;
        this.context = context;
    }

    @Override
    protected void load() {
        ensureLoaded();
    }

    public synchronized void ensureLoaded() {
        // Written again once a delete has wiped the registry.
        if (loaded && registry.getString(StorageKey.STRING_OS, null) != null) {
            return;
        }
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        put(StorageKey.STRING_OS, "Android " + Build.VERSION.RELEASE);
        put(StorageKey.STRING_MODEL, Build.MODEL);
        put(StorageKey.STRING_VENDOR, Build.MANUFACTURER);
        // Width and height follow the current orientation, for example 1080x2400 in portrait and
        // 2400x1080 in landscape.
        put(StorageKey.STRING_RESOLUTION, metrics.widthPixels + "x" + metrics.heightPixels);
        // Any orientation other than landscape, undefined included, counts as portrait.
        put(StorageKey.BOOLEAN_IS_PORTRAIT, context.getResources().getConfiguration().orientation != Configuration.ORIENTATION_LANDSCAPE);
        put(StorageKey.STRING_PLATFORM, "android");
        put(StorageKey.STRING_NETWORK, network());
        TelephonyManager telephony = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        put(StorageKey.STRING_CARRIER, telephony == null ? null : telephony.getNetworkOperatorName());
        // Wi-Fi-only means there is no telephony service or the phone type is NONE.
        put(StorageKey.BOOLEAN_IS_WIFI_ONLY, telephony == null || telephony.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE);
        put(StorageKey.STRING_LANGUAGE, Locale.getDefault().getLanguage());
        put(StorageKey.STRING_COUNTRY, Locale.getDefault().getCountry());
        // The raw offset in minutes, without daylight saving; for example, UTC+9 gives 32400000 /
        // 60000 = 540, and UTC-3:30 gives -210.
        put(StorageKey.INT_TIME_ZONE_OFFSET, TimeZone.getDefault().getRawOffset() / 60000);
        put(StorageKey.INT_DEVICE_TIME_TYPE, DateFormat.is24HourFormat(context) ? 24 : 12);
        // A null receiver reads the sticky battery broadcast without registering anything; when
        // there is none, both battery keys keep their earlier values.
        Intent battery = context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        if (battery != null) {
            // Stores the raw EXTRA_LEVEL, not scaled to a percentage, and 0 when the extra is
            // missing.
            put(StorageKey.INT_BATT_L, battery.getIntExtra(BatteryManager.EXTRA_LEVEL, 0));
            put(StorageKey.BOOLEAN_BATT_C, battery.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0) != 0);
        }
        put(StorageKey.STRING_PACKAGE_NAME, context.getPackageName());
        put(StorageKey.STRING_API_VERSION, String.valueOf(Build.VERSION.SDK_INT));
        put(StorageKey.STRING_SDK_VERSION, CoreWrapper.getSDKVersion());
        // getInstallerPackageName returns null when no installer is recorded, and null is then
        // stored.
        put(StorageKey.STRING_INSTALLER, context.getPackageManager().getInstallerPackageName(context.getPackageName()));
        try {
            put(StorageKey.STRING_APP_VERSION, context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName);
        } catch (PackageManager.NameNotFoundException e) {
            put(StorageKey.STRING_APP_VERSION, null);
        }
        put(StorageKey.STRING_BUILD_ID, Build.ID);
        loaded = true;
    }

    private String network() {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
        // No manager, no active network or no connection all give "unknown"; any connected type
        // other than Wi-Fi is reported as mobile.
        if (info == null || !info.isConnected()) {
            return "unknown";
        }
        return info.getType() == ConnectivityManager.TYPE_WIFI ? "wifi" : "mobile";
    }

    private void put(StorageKey key, Object value) {
        registry.putUnit(new SettingValue(key, value, 5, ConfigStore.class.getName(), false));
    }
}
