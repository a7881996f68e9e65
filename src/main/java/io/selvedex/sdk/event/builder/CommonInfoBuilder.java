/*
 * Assembles the common device and app block that goes with SDK requests. buildCommonData reads
 * identifiers, device traits and app metadata from the DataRegistry. It replaces the stored GAID
 * with a QA value from the app's manifest metadata when one is declared. It also asks the OS
 * whether notifications are allowed, and hands that live result both to the DeviceIds and to the
 * observers in the shared OsPushEnableObservable registry. The three groups are packed into one
 * InitPayload stamped with the current UTC time.
 */
package io.selvedex.sdk.event.builder;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import io.selvedex.sdk.component.AbxLog;
import io.selvedex.sdk.component.IObserver;
import io.selvedex.sdk.component.OsPushEnableObservable;
import io.selvedex.sdk.component.ObserverRegistryHolder;
import io.selvedex.sdk.domain.payload.DeviceIds;
import io.selvedex.sdk.domain.payload.DeviceInfo;
import io.selvedex.sdk.domain.payload.InitPayload;
import io.selvedex.sdk.domain.payload.JsonSerializable;
import io.selvedex.sdk.datasync.DataRegistry;
import io.selvedex.sdk.core.data.ConfigStore;
import io.selvedex.sdk.storage.StorageKey;
import io.selvedex.sdk.utils.CommonUtils;

import java.util.Arrays;
import java.util.List;

/**
 * Keeps the collaborators passed at construction and never reassigns them, so each buildCommonData
 * call reads storage afresh.
 */
public final class CommonInfoBuilder {
    private DataRegistry storage;
    private Context context;
    private ConfigStore component;

    public CommonInfoBuilder(DataRegistry storage, Context context, ConfigStore component) {
        this.storage = storage;
        this.context = context;
        this.component = component;
    }

    /**
     * Each call re-reads storage and re-queries the OS, so two calls can differ in timestamp and
     * push state. A missing string key comes back as null and a missing int key as 0, so the
     * payload may carry nulls.
     */
    public final JsonSerializable buildCommonData() {
        component.ensureLoaded();
        String adid = storage.getString(StorageKey.STRING_ADID, null);
        String gaid = getGaid();
        // A QA id declared in the manifest metadata replaces the stored GAID. With no such entry
        // getQaGaid returns null and the stored value stays.
        String qaGaid = getQaGaid(context);
        if (qaGaid != null) {
            gaid = qaGaid;
        }
        String uuid = storage.getString(StorageKey.STRING_UUID, null);
        String idfa = storage.getString(StorageKey.STRING_IDFA, null);
        String idfv = storage.getString(StorageKey.STRING_IDFV, null);
        String igawId = storage.getString(StorageKey.STRING_IGAW_ID, null);
        boolean optOut = storage.getFlag(StorageKey.BOOLEAN_AD_ID_OPT_OUT);
        String deviceId = storage.getString(StorageKey.STRING_DEVICE_ID, null);
        String registrationId = storage.getString(StorageKey.STRING_REGISTRATION_ID, null);
        boolean isCustomPushEnabled = storage.getFlag(StorageKey.BOOLEAN_IS_PUSH_ENABLE);
        // Unlike the other fields, this value is computed now rather than read from storage, and
        // computing it also notifies the push-state observers.
        boolean isPushEnabled = checkNotificationsEnabled(context);
        DeviceIds deviceIds = new DeviceIds(adid, gaid, uuid, idfa, idfv, igawId, optOut, deviceId, registrationId, isCustomPushEnabled, isPushEnabled);
        String osVersion = storage.getString(StorageKey.STRING_OS, null);
        String deviceModel = storage.getString(StorageKey.STRING_MODEL, null);
        String deviceVendor = storage.getString(StorageKey.STRING_VENDOR, null);
        String resolution = storage.getString(StorageKey.STRING_RESOLUTION, null);
        String platform = storage.getString(StorageKey.STRING_PLATFORM, null);
        String carrier = storage.getString(StorageKey.STRING_CARRIER, null);
        int timeZoneOffset = storage.getInt(StorageKey.INT_TIME_ZONE_OFFSET, 0);
        int deviceTimeType = storage.getInt(StorageKey.INT_DEVICE_TIME_TYPE, 0);
        boolean isWifiOnly = storage.getFlag(StorageKey.BOOLEAN_IS_WIFI_ONLY);
        boolean isPortrait = storage.getFlag(StorageKey.BOOLEAN_IS_PORTRAIT);
        String network = storage.getString(StorageKey.STRING_NETWORK, null);
        String language = storage.getString(StorageKey.STRING_LANGUAGE, null);
        String country = storage.getString(StorageKey.STRING_COUNTRY, null);
        int batteryLevel = storage.getInt(StorageKey.INT_BATT_L, 0);
        boolean isBatteryCharging = storage.getFlag(StorageKey.BOOLEAN_BATT_C);
        DeviceInfo deviceInfo = new DeviceInfo(osVersion, deviceModel, deviceVendor, resolution, platform, carrier, timeZoneOffset, deviceTimeType, isWifiOnly, isPortrait, network, language, country, batteryLevel, isBatteryCharging);
        String utcDate = CommonUtils.getCurrentUTCInDBFormat();
        String packageName = storage.getString(StorageKey.STRING_PACKAGE_NAME, null);
        String appKey = storage.getString(StorageKey.STRING_APPKEY, null);
        String selvedexApi = storage.getString(StorageKey.STRING_API_VERSION, null);
        String sdkVersion = storage.getString(StorageKey.STRING_SDK_VERSION, null);
        String installer = storage.getString(StorageKey.STRING_INSTALLER, null);
        String appVersion = storage.getString(StorageKey.STRING_APP_VERSION, null);
        String buildId = storage.getString(StorageKey.STRING_BUILD_ID, null);
        return new InitPayload(utcDate, deviceIds, deviceInfo, packageName, appKey, selvedexApi, sdkVersion, installer, appVersion, buildId);
    }

    private String getGaid() {
        return storage.getString(StorageKey.STRING_GAID, null);
    }

    // 메타데이터에 기록된 테스트용 광고ID(QA용)
    private static String getQaGaid(Context context) {
        try {
            // getApplicationInfo throws when the package is not found, and metaData is null when
            // the app declares no meta-data, which gives a NullPointerException. Both cases land
            // in the catch and yield null.
            return context.getPackageManager().getApplicationInfo(
                    context.getPackageName(), PackageManager.GET_META_DATA).metaData.getString("SelvedexQaGaid");
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Starts from true, so API levels below 24, which make no query, report enabled. So does an
     * exception raised before enable is assigned. Example on API 26 and up: app notifications
     * allowed and the fixed channel present with importance NONE gives false. If that channel is
     * absent, the result is true even when the app's notifications are off.
     */
    private static boolean checkNotificationsEnabled(Context context) {
        boolean enable = true;
        try {
            int sdkVersion = Build.VERSION.SDK_INT;
            if (sdkVersion >= Build.VERSION_CODES.O) { // API [>=26]
                NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                NotificationChannel ch = notificationManager.getNotificationChannel("com.igaworks.v2.core.pushservice");
                boolean isNotiEnabled= notificationManager.areNotificationsEnabled();
                boolean isChImportanceEnabled= true;
                if(ch!=null) {
                    isChImportanceEnabled = ch.getImportance() != NotificationManager.IMPORTANCE_NONE;
                }
                // 채널이 없으면 true
                enable = ch == null || (isNotiEnabled&&isChImportanceEnabled);
            }else if (sdkVersion >= Build.VERSION_CODES.N) { // API [24,25]
                NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                enable = notificationManager.areNotificationsEnabled();
            }
            // API [<24] Always "true"

            OsPushEnableObservable observerRegistry = ObserverRegistryHolder.getInstance();
            // Observers hear the result only if everything above succeeded, since an exception
            // skips this loop. An exception from one observer skips the remaining observers, but
            // the computed value is still returned.
            Boolean _enable = Boolean.valueOf(enable);
            for (IObserver o : (List<IObserver>) observerRegistry.items) { o.update(_enable); }
        } catch (Exception e) {
            AbxLog.e("ERROR :: Can't get NotificationManagerCompat... please check your project library :: Msg : " + e.getMessage(),false);
            AbxLog.e(Arrays.toString(e.getStackTrace()),true);
        }
        return enable;
    }
}
