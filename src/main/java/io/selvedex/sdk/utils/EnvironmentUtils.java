/*
 * Reads facts about the running app and device: server settings from the application's meta-data,
 * the SDK's lifecycle state from DataRegistry, connectivity, foreground state, a permission, and
 * deeplink data on an activity's intent. It also holds shared formatting helpers for UTC dates,
 * HMAC checksums and JSON null mapping. All methods are static and keep no state of their own.
 */
package io.selvedex.sdk.utils;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;

import io.selvedex.sdk.component.AbxLog;
import io.selvedex.sdk.datasync.DataRegistry;
import io.selvedex.sdk.domain.payload.ResultCode;
import io.selvedex.sdk.storage.StorageKey;

import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Reads of the app's environment, settings and SDK state.
 */
public final class EnvironmentUtils {
    /** Application meta-data naming the server ("http://host:port") every endpoint goes to. */
    public static final String DEV_SERVER_KEY = "io.selvedex.sdk.DEV_SERVER";
    /**
     * Meta-data key read by getStageState, in the same form as DEV_SERVER_KEY.
     */
    public static final String STAGE_SERVER_KEY = "io.selvedex.sdk.STAGE_SERVER";

    private EnvironmentUtils() {
    }

    public static String getDevState(Context context) {
        return getMetaData(context, DEV_SERVER_KEY);
    }

    public static String getStageState(Context context) {
        return getMetaData(context, STAGE_SERVER_KEY);
    }

    private static String getMetaData(Context context, String key) {
        try {
            Bundle metaData = context.getPackageManager()
                    .getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA).metaData;
            // A missing package, an app without any meta-data, and a key that is absent or not a
            // string all give null.
            return metaData == null ? null : metaData.getString(key);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    /**
     * The SDK's state after forget-me, delete and restart requests, from the values they store.
     */
    public static ResultCode getSdkState(DataRegistry registry) {
        // Forget-me is checked first and wins over the stop flags. Only the stored value 1 counts,
        // so the default 0 falls through.
        if (registry.getLong(StorageKey.LONG_GDPR_FORGETME, 0) == 1) {
            return ResultCode.FORGET_ME_DONE;
        }
        boolean synced = registry.getFlag(StorageKey.BOOLEAN_IS_SDK_STOPPED_SERVER_SYNC);
        // With the stop flag set, the sync flag chooses DELETE_SYNCED over DELETE_FAILED. Without
        // it, a set sync flag gives RESTART_FAILED and a clear one gives ACTIVE.
        if (registry.getFlag(StorageKey.BOOLEAN_IS_SDK_STOPPED)) {
            return synced ? ResultCode.DELETE_SYNCED : ResultCode.DELETE_FAILED;
        }
        return synced ? ResultCode.RESTART_FAILED : ResultCode.ACTIVE;
    }

    public static SimpleDateFormat createDateFormat(String pattern) {
        // Locale.US keeps digits and names in ASCII whatever the device language, and the fixed
        // UTC zone makes the text the same in every device time zone.
        SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format;
    }

    /** HMAC-SHA256 of the data under the key, as lowercase hex. */
    public static String makeChecksum(String key, String data) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
            StringBuilder hex = new StringBuilder();
            for (byte b : mac.doFinal(data.getBytes(StandardCharsets.UTF_8))) {
                // Each byte gives two lowercase hex digits, with negative bytes shown as their
                // unsigned value (-1 gives "ff"), so the 32-byte MAC becomes 64 characters.
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (Exception e) {
            AbxLog.w("makeChecksum: " + e.getMessage(), true);
            return "";
        }
    }

    public static String getValueByKey(String json, String key) {
        try {
            JSONObject object = new JSONObject(json);
            // A JSON null gives null. A missing key makes getString throw, and the catch turns
            // that into null too. A number comes back as its text, e.g. {"n":5} with key n gives
            // "5".
            return object.isNull(key) ? null : object.getString(key);
        } catch (Exception e) {
            return null;
        }
    }

    public static Object toJsonValue(Object value) {
        // JSONObject.put with a Java null removes the key, so null is swapped for JSONObject.NULL
        // to keep the key present as a JSON null.
        return value == null ? JSONObject.NULL : value;
    }

    public static Object nullToJsonNull(Object value) {
        // Same result as toJsonValue, which it calls.
        return toJsonValue(value);
    }

    public static boolean isNetworkConnected(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing ConnectivityManager and no active network both count as disconnected.
        NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    public static boolean isAppInForeground(Context context) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> processes = manager == null ? null : manager.getRunningAppProcesses();
        if (processes == null) {
            return false;
        }
        for (ActivityManager.RunningAppProcessInfo process : processes) {
            // Only the process named exactly as the package counts, so a foreground process with a
            // ":" suffix on its name does not.
            if (process.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
                    && process.processName.equals(context.getPackageName())) {
                return true;
            }
        }
        return false;
    }

    /** Network monitoring (the Wi-Fi ping) needs the network-state permission. */
    public static boolean isDomainCheckEnabled(Context context) {
        // Checks the calling process as well as this app, and is true only when the permission is
        // granted.
        return context.checkCallingOrSelfPermission(android.Manifest.permission.ACCESS_NETWORK_STATE)
                == PackageManager.PERMISSION_GRANTED;
    }

    public static boolean hasDeeplink(Intent intent, DataRegistry storage) {
        // Any data URI on the intent counts as a deeplink, whatever its scheme.
        return intent != null && intent.getData() != null;
    }

    public static boolean hasDeeplink(Activity activity, DataRegistry storage) {
        return activity != null && hasDeeplink(activity.getIntent(), storage);
    }

    public static Uri getDeeplinkUri(Intent intent) {
        return intent == null ? null : intent.getData();
    }

    public static Uri getDeeplinkUri(Activity activity) {
        return activity == null ? null : getDeeplinkUri(activity.getIntent());
    }

    /** Takes the handled deeplink off the activity's intent, so a later resume does not see it. */
    public static void clearDeeplink(Activity activity, DataRegistry storage) {
        if (activity != null && activity.getIntent() != null) {
            // Clears the data on the same Intent object, so later getIntent calls on this activity
            // see no data until setIntent replaces the intent.
            activity.getIntent().setData(null);
        }
    }

    /**
     * The deeplink's tracking values: the link itself, its ad key (abx_tid) and tracker id.
     */
    public static Map<String, Object> parseDeeplinkParams(String deeplink) {
        Map<String, Object> params = new HashMap<>();
        Uri uri = Uri.parse(deeplink);
        params.put("abx:deeplink_payload", deeplink);
        // Query parameters are read only from hierarchical URIs, so an opaque one such as
        // "mailto:x" yields just the payload.
        if (uri.isHierarchical()) {
            String adKey = uri.getQueryParameter("abx_tid");
            String trackerId = uri.getQueryParameter("abx_tracker_id");
            if (adKey != null) {
                params.put("abx:deeplink_adkey", adKey);
            }
            if (trackerId != null) {
                params.put("abx:deeplink_tracker_id", trackerId);
            }
        }
        return params;
    }
}
