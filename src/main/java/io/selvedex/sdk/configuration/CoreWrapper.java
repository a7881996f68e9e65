/*
 * Static entry points that forward an app's calls into one shared SdkController and read or write
 * settings in its config store. Event calls build an Event and pass it to showInAppMessage and
 * then logEvent. User-property calls turn JSON into a PropertyUpdates queue capped by
 * AppConfigManager.maxPropertyKeys. Push and notification options are written as SettingValue
 * entries and read back by matching getters with fixed defaults. Many store readers catch
 * NullPointerException, log it and return that default. startController builds the component
 * container, executor, queues, config store and activity tracker that the other calls use, and
 * stopController shuts the executor and tracker down.
 */
package io.selvedex.sdk.configuration;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import io.selvedex.sdk.component.AbxLog;
import io.selvedex.sdk.component.ComponentContainer;
import io.selvedex.sdk.component.ComponentException;
import io.selvedex.sdk.component.ComponentProvider;
import io.selvedex.sdk.component.Holder;
import io.selvedex.sdk.component.DeeplinkNotifierHolder;
import io.selvedex.sdk.component.IObserver;
import io.selvedex.sdk.component.ActionEventBusHolder;
import io.selvedex.sdk.component.ObserverRegistryHolder;
import io.selvedex.sdk.component.PendingPushOpenHolder;
import io.selvedex.sdk.component.UploadScheduler;
import io.selvedex.sdk.component.UploadSchedulerHolder;
import io.selvedex.sdk.core.AppConfigManager;
import io.selvedex.sdk.core.AppState;
import io.selvedex.sdk.datasync.DataRegistry;
import io.selvedex.sdk.storage.SettingValue;
import io.selvedex.sdk.storage.StorageKey;
import io.selvedex.sdk.domain.ActivityTracker;
import io.selvedex.sdk.domain.ApiEndpoints;
import io.selvedex.sdk.domain.payload.Event;
import io.selvedex.sdk.domain.payload.PropertyUpdates;
import io.selvedex.sdk.domain.payload.ItemKind;
import io.selvedex.sdk.domain.payload.QueueItem;
import io.selvedex.sdk.domain.payload.MapPayload;
import io.selvedex.sdk.utils.CommonUtils;
import io.selvedex.sdk.utils.EnvironmentUtils;

import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Cannot be instantiated because its constructor is private, so all state lives in the shared
 * controller and the singleton holders it touches.
 */
public class CoreWrapper {

    /**
     * Captured once when the class loads, so every method below goes through this same instance,
     * and startController fills in its executor, queues, store and tracker in place.
     */
    private static SdkController controller = SdkController.getInstance();

    private CoreWrapper() {
    }


    /**
     * User Property 객체 생성
     *
     * @param properties User Property 객체
     */
    private static PropertyUpdates buildUserProperties(JSONObject properties) {
        // Builds the update queue for the given JSON and caps the total key count. Keys already
        // saved count against the limit first: with maxPropertyKeys 100 and 98 stored keys, an
        // input of five keys enqueues the first two in iteration order and stops at the third.
        PropertyUpdates userProperties = new PropertyUpdates();

        Set<Map.Entry<String, Object>> originProperties = getCurrentUserPropertyModel().values.entrySet();
        // Values are truncated and rewritten with type prefixes before queuing, so the queue
        // receives the processed values rather than the raw input.
        properties = CommonUtils.truncate(properties);
        properties = CommonUtils.parseValueWithDataType(properties, CommonUtils.FixType.PREFIX);

        Iterator<String> keys = properties.keys();
        // Counting starts from the number of keys already saved, not from zero.
        int index = originProperties.size();

        while (keys.hasNext()) {
            String key = keys.next();
            try {
                if (index < AppConfigManager.getInstance().maxPropertyKeys) {
                    userProperties.enqueue(key, properties.get(key));
                    index++;
                } else {
                    AbxLog.d("UserProperties reaches MAX_PROPERTY_KEYS: " + AppConfigManager.getInstance().maxPropertyKeys,
                            true);
                    // Once the limit is reached, the remaining keys are dropped and are not kept
                    // for a later call.
                    break;
                }
            } catch (JSONException e) {
                // A key whose value can't be read is logged and skipped, and the counter isn't
                // advanced for it.
                AbxLog.e("updateLocalUserProperties Error: " + e.toString(), true);
            }
        }
        return userProperties;
    }

    /**
     * 딥링크 전달을 받기 위한 IObserver 추가
     *
     * @param observer Event 객체를 받기 위한 interface 구현체
     */
    public static void addObserverToDeeplinkPostingObservable(IObserver observer) {
        Holder.getInstance().observers.add(observer);
    }

    /**
     * Each registration method adds the observer to the collection of a different singleton
     * holder, and the method name says which notification that holder carries.
     */
    public static void addObserverToDeferredDeeplinkPostingObservable(IObserver observer) {
        DeeplinkNotifierHolder.getInstance().observers.add(observer);
    }

    public static void addObserverToInAppMessageClickPostingObservable(IObserver observer) {
        ActionEventBusHolder.getInstance().observers.add(observer);
    }

    public static void addObserverToOsPushEnableObservable(IObserver observer) {
        ObserverRegistryHolder.getInstance().items.add(observer);
    }

    /**
     * User Property 객체 생성 (키에 "abxwalterci_" prefix 추가)
     *
     * @param properties User Property 객체
     */
    private static PropertyUpdates buildPrefixedUserProperties(JSONObject properties) {
        // Works like buildUserProperties, with the same limit counted from the keys already
        // stored, except that every key is enqueued with the "abxwalterci_" prefix in front.
        PropertyUpdates userProperties = new PropertyUpdates();

        Set<Map.Entry<String, Object>> originProperties = getCurrentUserPropertyModel().values.entrySet();
        properties = CommonUtils.truncate(properties);
        properties = CommonUtils.parseValueWithDataType(properties, CommonUtils.FixType.PREFIX);

        Iterator<String> keys = properties.keys();
        int index = originProperties.size();

        while (keys.hasNext()) {
            String key = keys.next();
            try {
                if (index < AppConfigManager.getInstance().maxPropertyKeys) {
                    // The prefix is added only here, after truncate and parseValueWithDataType
                    // have already run on the unprefixed keys.
                    userProperties.enqueue("abxwalterci_" + key, properties.get(key));
                    index++;
                } else {
                    AbxLog.d("UserProperties reaches MAX_PROPERTY_KEYS: " + AppConfigManager.getInstance().maxPropertyKeys,
                            true);
                    break;
                }
            } catch (JSONException e) {
                AbxLog.e("updateLocalUserProperties Error: " + e.toString(), true);
            }
        }
        return userProperties;
    }

    /**
     * 이미 처리한 알림 ID인지 확인하고, 처음 받은 ID면 기록
     *
     * @param notification_hash 알림 ID
     * @return 이미 기록된 ID면 true
     */
    public static boolean checkDuplicatedNotification(int notification_hash) {
        // Starts empty, so a first call, or one with no stored history, records the id in a fresh
        // one-element array.
        JSONArray notification_history = new JSONArray();
        String old;
        try {
            // Reads the stored JSON array text of ids already seen. If this read throws
            // NullPointerException, the id is reported as new and is not recorded.
            old = controller.getConfigStore()
                    .getString(StorageKey.STRING_ABX_NOTIFICATION_ID, null);
        } catch (NullPointerException e2) {
            AbxLog.d("getDataRegistry is called before controller.startcontroller", true);
            return false;
        }

        if (!CommonUtils.isNullOrEmpty(old)) {
            try {
                notification_history = new JSONArray(old);
                for (int i = 0; i < notification_history.length(); i++) {
                    int id = notification_history.getInt(i);
                    // Zero entries are skipped, so a hash of 0 is never reported as a duplicate.
                    if (id != 0) {
                        if (id == notification_hash) {
                            return true;
                        }
                    }
                }

            } catch (JSONException e1) {
                AbxLog.d("Invalid json array", true);
                AbxLog.d(Arrays.toString(e1.getStackTrace()), true);
                // Unparseable history returns false without rewriting the stored text, so later
                // calls take this branch too unless something else replaces that key.
                return false;
            }
        }

        // Appends the new id and writes the whole array back. For example, stored [11,22] with
        // hash 33 gives [11,22,33], and a later call with 22 returns true.
        notification_history.put(notification_hash);
        controller.getConfigStore().putUnit(
                new SettingValue(StorageKey.STRING_ABX_NOTIFICATION_ID,
                        notification_history.toString(), 5,
                        "com.igaworks.v2.core.push.PushController", true));
        return false;
    }

    /***
     * 저장된 사용자 속성을 삭제 처리
     */
    public static void clearUserProperties() {
        // Queues a REMOVE item with a null value for each key currently stored and saves them
        // through saveUserPropertyWithoutEvent rather than saveUserProperty. With an empty model
        // the queue saved is empty.
        Set<Map.Entry<String, Object>> properties = getCurrentUserPropertyModel().values.entrySet();
        PropertyUpdates queue = new PropertyUpdates();
        for (Map.Entry<String, Object> property : properties) {
            String key = property.getKey();
            queue.queue.offer(new QueueItem(ItemKind.REMOVE, key, null));
        }
        controller.saveUserPropertyWithoutEvent(queue);
    }

    public static void deeplink(Activity activity) {
        // Dispatches only when isFirstOpenTriggered returns false, which by that method's code
        // means a last first-open id is stored or the store read failed. Otherwise the call does
        // nothing.
        if (!isFirstOpenTriggered()) {
            controller.dispatch(SdkController.SdkEvent.DEEPLINK, activity);
        }
    }

    public static void deeplinkWithIntent(Intent intent) {
        if (!isFirstOpenTriggered()) {
            controller.dispatch(SdkController.SdkEvent.DEEPLINK_WITH_INTENT, intent);
        }
    }

    public static void deleteUserDataAndStopSDK(String userId, Runnable onSuccess,
                                                Runnable onFailure) {
        // Only hands the request and both callbacks to the controller's dispatch; nothing runs
        // here.
        controller.dispatch(SdkController.SdkEvent.DELETE_USER_DATA_AND_STOP_SDK
                , userId, onSuccess, onFailure);
    }

    /**
     * 이벤트 전송
     *
     * @param eventName 이벤트 명
     */
    public static void event(String eventName) {
        // The name goes to showInAppMessage before the event is logged, the same order the other
        // event-posting calls here use.
        controller.showInAppMessage(eventName);
        // Uses the "custom" category string, while postAbxEvent uses "abx" for the same two calls.
        Event event = new Event("custom", eventName, null, 0, 0);
        controller.logEvent(event);
    }

    /**
     * 이벤트 전송(파라미터 있음)
     *
     * @param eventName  이벤트 명
     * @param properties 이벤트 파라미터 객체
     */
    public static void event(String eventName, JSONObject properties) {
        controller.showInAppMessage(eventName);
        // The properties become a map as given, without the truncate or type-prefix steps that
        // user properties go through.
        Event event = new Event("custom", eventName, CommonUtils.getMapFromJSONObject(properties), 0,
                0);
        controller.logEvent(event);
    }

    public static void gdprForgetMe() {
        // Only dispatches the request; isGdprForgetMe and isGdprForgetMeSync are the readers of
        // the related state.
        controller.dispatch(SdkController.SdkEvent.GDPR_FORGET_ME);
    }

    /***
     * 설정로부터 ARGB 값 얻어오기
     *
     * @return ARGB 값 (없으면 -1)
     */
    public static int getARGB() {
        try {
            // The stored long is cast to int. -1 is both the default and the value
            // setPushIconStyle skips writing, so an unset color and a failed read both give -1.
            return (int) controller.getConfigStore().getLong(StorageKey.LONG_PUSH_DB_ARGB, -1);
        } catch (NullPointerException e) {
            AbxLog.d("getDataRegistry is called before controller.startcontroller", true);
            return -1;
        }
    }

    public static MapPayload getCurrentUserPropertyModel() {
        // The helpers in this class iterate the values map of the model returned here.
        return controller.getCurrentUserProperty();
    }


    /**
     * 딥링크에서 abx_tid, abx_tracker_id 파라미터를 제거한 Uri 반환
     */
    public static Uri getDeeplinkUriExceptSelvedexParameter(Uri uri) {
        // Works on two strings: result, a parsed form used only for lookups, and deeplink, the
        // decoded text that is edited and returned.
        try {
            Uri result = null;
            String deeplink = null;
            DataRegistry dataRegistry = controller.getConfigStore();

            // The input is percent-decoded before parsing, so encoded parameters become visible to
            // getQueryParameter.
            result = Uri.parse(Uri.decode(uri.toString()));

            if (result.toString().indexOf('#') != -1) {
                // A '#' would start a fragment and hide whatever follows it from the query. It is
                // therefore escaped to %23 in the lookup form only, and deeplink keeps the raw
                // '#'.
                result = Uri.parse(result.toString().replaceAll("\\#", "%23"));
            }

            // Decoded from the original uri rather than from result, so the returned text does not
            // contain the %23 escape.
            deeplink = Uri.decode(uri.toString());

            if (result != null) {
                if (result.isHierarchical()) {
                    if (result.getQueryParameter("abx_tid") != null) {
                        String removeparameter = "abx_tid=" + result.getQueryParameter("abx_tid");

                        // When the whole query is this one parameter, the leading '?' is removed
                        // with it; replaceFirst gets the text quoted, as it takes a regular expression.
                        if (result.getQuery().length() == removeparameter.length()) {
                            removeparameter = "?" + removeparameter;
                        } else if (deeplink != null && (deeplink.length() - removeparameter.length()
                                == deeplink.indexOf(removeparameter))) {
                            removeparameter = "&" + removeparameter;
                        } else {
                            removeparameter = removeparameter + "&";
                        }

                        if (!CommonUtils.isNullOrEmpty(deeplink)) {
                            deeplink = deeplink.replaceFirst(Pattern.quote(removeparameter), "");
                        }
                    } else {
                        AbxLog.d("abx_tid doesn't exist", true);
                    }

                    if (result.getQueryParameter("abx_tracker_id") != null) {
                        String removeparameter =
                                "abx_tracker_id=" + result.getQueryParameter("abx_tracker_id");

                        if (deeplink != null && deeplink.endsWith("?" + removeparameter)) {
                            removeparameter = "?" + removeparameter;
                        } else if (deeplink != null && (deeplink.length() - removeparameter.length()
                                == deeplink.indexOf(removeparameter))) {
                            removeparameter = "&" + removeparameter;
                        } else {
                            removeparameter = removeparameter + "&";
                        }

                        if (!CommonUtils.isNullOrEmpty(deeplink)) {
                            deeplink = deeplink.replaceFirst(Pattern.quote(removeparameter), "");
                        }
                    } else {
                        AbxLog.d("abx_tracker_id doesn't exist", true);
                    }

                    // Read after the parameter edits. If no app key is stored, appKey is null, the
                    // toLowerCase calls below throw NullPointerException, and the outer catch
                    // returns null.
                    String appKey = dataRegistry.getString(StorageKey.STRING_APPKEY, null);

                    if (result.toString().toLowerCase(Locale.ENGLISH).startsWith("https://" + appKey.toLowerCase(Locale.ENGLISH) + ".deeplink.example") ||
                            result.toString().toLowerCase(Locale.ENGLISH).startsWith("https://" + appKey.toLowerCase(Locale.ENGLISH) + ".deeplink-stage.example") ||
                            result.toString().toLowerCase(Locale.ENGLISH).startsWith("https://" + appKey.toLowerCase(Locale.ENGLISH) + ".deeplink-qa.example")) {
                        //for web to app applink.
                        if (!CommonUtils.isNullOrEmpty(deeplink)) {
                            if (result.getQueryParameter("is_used_abx_applink") == null) {
                                deeplink =
                                        Uri.parse(deeplink).buildUpon().appendQueryParameter("is_used_abx_applink",
                                                "true").build().toString();
                            }
                        }
                    }

                    // Repeats the three host checks. A link with either tracking parameter or a
                    // matching host returns the edited text here.
                    if ((result.getQueryParameter("abx_tid") != null) || (result.getQueryParameter(
                            "abx_tracker_id") != null) || result.toString().toLowerCase(Locale.ENGLISH)
                            .startsWith("https://" + appKey.toLowerCase(Locale.ENGLISH) + ".deeplink.example") || result
                            .toString().toLowerCase(Locale.ENGLISH)
                            .startsWith("https://" + appKey.toLowerCase(Locale.ENGLISH) + ".deeplink-stage.example") || result.toString()
                            .toLowerCase(Locale.ENGLISH)
                            .startsWith("https://" + appKey.toLowerCase(Locale.ENGLISH) + ".deeplink-qa.example")) {
                        return Uri.parse(deeplink);
                    } else {
                        // When no tracking data is found, this only logs, and the code falls
                        // through to the same Uri.parse(deeplink) return below.
                        AbxLog.e("Check Selvedex Parameters :: There is no Deeplink information in " + "Activity!",
                                true);
                    }

                }
            }

            // Also reached for non-hierarchical URIs such as mailto:, which skip every edit and
            // come back as the decoded input.
            return Uri.parse(deeplink);
        } catch (NullPointerException e2) {
            AbxLog.d("getDataRegistry is called before controller.startcontroller", true);
            return null;
        }
    }

    /***
     * Importance 설정
     *
     * @return Importance값 리턴
     */
    public static int getImportance() {
        try {
            // Written by setNotificationChannel from its importance argument and narrowed back to
            // int here. Gives 0 when unset or unreadable.
            return (int) controller.getConfigStore()
                    .getLong(StorageKey.LONG_PUSH_DB_IMPORTANCE, 0);
        } catch (NullPointerException e2) {
            AbxLog.d("getDataRegistry is called before controller.startcontroller", true);
            return 0;
        }
    }

    /***
     * 큰이미지 값 설정로부터 LargeIcon 이름을 얻어오기
     *
     * @return LargeIcon 이름
     */
    public static String getLargeiconName() {
        try {
            String largeIconName =
                    controller.getConfigStore().getString(StorageKey.STRING_PUSH_DB_LARGE_ICON_NAME, null);
            // Unlike getSmallIconName, a missing name gives null rather than an empty string.
            if (largeIconName != null) {
                return largeIconName;
            } else {
                AbxLog.d("ERROR :: can't get large_icon_value", true);

                return null;
            }
        } catch (NullPointerException e) {
            AbxLog.d("getDataRegistry is called before controller.startcontroller", true);
            return null;
        }
    }

    /***
     * Notification Channel Description 값 설정로부터 Description 값 얻어오기
     *
     * @return Notification Channel Description 값
     */
    public static String getNotificationChannelDescription() {
        try {
            // Written by setNotificationChannel. Gives null when unset or unreadable.
            return controller.getConfigStore()
                    .getString(StorageKey.STRING_PUSH_DB_NOTIFICATION_CHANNEL_DESCRIPTION,
                            null);
        } catch (NullPointerException e2) {
            AbxLog.d("getDataRegistry is called before controller.startcontroller", true);
            return null;
        }
    }

    /***
     * Notification Channel Light 값 설정
     *
     * @return Notification Channel Light 값
     */
    public static int getNotificationChannelLight() {
        try {
            // Defaults to 1 both when the key is unset and when the store can't be read.
            return (int) controller.getConfigStore()
                    .getLong(StorageKey.LONG_PUSH_DB_NOTIFICATION_CHANNEL_LIGHT, 1);
        } catch (NullPointerException e2) {
            AbxLog.d("getDataRegistry is called before controller.startcontroller", true);
            return 1;
        }
    }

    /***
     * Notification Channel Name 값 설정로부터 Name 값 얻어오기
     *
     * @return Notification Channel Name 값
     */
    public static String getNotificationChannelName() {
        try {
            return controller.getConfigStore()
                    .getString(StorageKey.STRING_PUSH_DB_NOTIFICATION_CHANNEL_NAME, null);
        } catch (NullPointerException e2) {
            AbxLog.d("getDataRegistry is called before controller.startcontroller", true);
            return null;
        }
    }

    /***
     * Notification Channel Vibrate 값 설정
     *
     * @return Notification Channel Vibrate 값
     */
    public static int getNotificationChannelVibrate() {
        try {
            // setNotificationChannel stores 1 or 0 here. The default of 1 means vibration reads as
            // on until a value is written.
            return (int) controller.getConfigStore()
                    .getLong(StorageKey.LONG_PUSH_DB_NOTIFICATION_CHANNEL_VIBRATE, 1);
        } catch (NullPointerException e2) {
            AbxLog.d("getDataRegistry is called before controller.startcontroller", true);
            return 1;
        }
    }

    /***
     * OS에서 제어하는 Push Notification 수신 유무
     *
     * @return OS Push Notification 수신 유무
     */
    public static boolean getOsPushEnable() {
        try {
            // Reads the flag that updateOsPushEnable writes directly to the store, and gives false
            // on a store failure.
            return controller.getConfigStore()
                    .getFlag(StorageKey.BOOLEAN_IS_PUSH_ENABLE_OS);
        } catch (NullPointerException e2) {
            AbxLog.d("getDataRegistry is called before controller.startcontroller", true);
            return false;
        }
    }

    /***
     * Priority 설정
     *
     * @return Priority값 리턴
     */
    public static int getPriority() {
        try {
            // Written together with visibility by setNotificationOption. Gives 0 when unset or
            // unreadable.
            return (int) controller.getConfigStore().getLong(StorageKey.LONG_PUSH_DB_PRIORITY, 0);
        } catch (NullPointerException e2) {
            AbxLog.d("getDataRegistry is called before controller.startcontroller", true);
            return 0;
        }
    }


    /**
     * User Property 최대 key 수 반환
     */
    public static int getPropertyMaxSize() {
        // Reads the live limit on each call, which is the same value buildUserProperties and
        // buildPrefixedUserProperties check against.
        return AppConfigManager.getInstance().maxPropertyKeys;
    }

    /***
     * Push Notification 수신 유무
     *
     * @return Push Notification 수신 유무
     */
    public static boolean getPushEnable() {
        try {
            // Reads the flag that updatePushEnable writes, and gives false on a store failure.
            return controller.getConfigStore().getFlag(StorageKey.BOOLEAN_IS_PUSH_ENABLE);
        } catch (NullPointerException e2) {
            AbxLog.d("getDataRegistry is called before controller.startcontroller", true);
            return false;
        }
    }

    /***
     * Registration ID 값 설정로부터 ID 얻어오기
     *
     * @return Registration ID
     */
    public static String getRegistrationID() {
        try {
            // Written by setRegistrationID. Gives null when unset or unreadable.
            return controller.getConfigStore()
                    .getString(StorageKey.STRING_REGISTRATION_ID, null);
        } catch (NullPointerException e2) {
            AbxLog.d("getDataRegistry is called before controller.startcontroller", true);
            return null;
        }
    }

    /**
     * 설치된 SDK 버전 조회
     *
     * @return 설치된 SDK 버전
     */
    public static String getSDKVersion() {
        // Returns a fixed literal; nothing is read from the store or the environment.
        return "2.1.2.5";
    }

    /***
     * 작은이미지 값 설정로부터 SmallIcon 이름을 얻어오기
     *
     * @return SmallIcon 이름
     */
    public static String getSmallIconName() {
        try {
            String smallIconName =
                    controller.getConfigStore().getString(StorageKey.STRING_PUSH_DB_SMALL_ICON_NAME, null);
            if (smallIconName != null) {
                return smallIconName;
            } else {
                AbxLog.d("ERROR :: can't get small_icon_value", true);
                // Returns "" both when the name is unset and when the store is unavailable, so
                // this getter never returns null.
                return "";
            }
        } catch (NullPointerException e) {
            AbxLog.d("getDataRegistry is called before controller.startcontroller", true);
            return "";
        }
    }

    /***
     * StackingBigContentSummaryText 값 설정로부터 StackingBigContentSummaryText 값 얻어오기
     *
     * @return StackingBigContentSummaryText 값
     */
    public static String getStackingBigContentSummaryText() {
        try {
            // setStackingNotificationOption stores its stacking_big_content_text argument under
            // this key.
            return controller.getConfigStore()
                    .getString(StorageKey.STRING_PUSH_DB_STACKING_BIG_CONTENT_SUMMARY_TEXT,
                            null);
        } catch (NullPointerException e2) {
            AbxLog.d("getDataRegistry is called before controller.startcontroller", true);
            return null;
        }
    }

    /***
     * StackingBigContentTitle 값 설정로부터 StackingBigContentTitle 값 얻어오기
     *
     * @return StackingBigContentTitle 값
     */
    public static String getStackingBigContentTitle() {
        try {
            return controller.getConfigStore()
                    .getString(StorageKey.STRING_PUSH_DB_STACKING_BIG_CONTENT_TITLE, null);
        } catch (NullPointerException e2) {
            AbxLog.d("getDataRegistry is called before controller.startcontroller", true);
            return null;
        }
    }

    /***
     * getStackingContentText 값 설정로부터 getStackingContentText 값 얻어오기
     *
     * @return getStackingContentText 값
     */
    public static String getStackingContentText() {
        try {
            return controller.getConfigStore()
                    .getString(StorageKey.STRING_PUSH_DB_STACKING_CONTENT_TEXT, null);
        } catch (NullPointerException e2) {
            AbxLog.d("getDataRegistry is called before controller.startcontroller", true);
            return null;
        }
    }

    /***
     * StackingContentTitle 값 설정로부터 StackingContentTitle 값 얻어오기
     *
     * @return StackingContentTitle 값
     */
    public static String getStackingContentTitle() {
        try {
            return controller.getConfigStore()
                    .getString(StorageKey.STRING_PUSH_DB_STACKING_CONTENT_TITLE, null);
        } catch (NullPointerException e2) {
            AbxLog.d("getDataRegistry is called before controller.startcontroller", true);
            return null;
        }
    }

    /***
     * 풀스크린 팝업 사용 중지 플래그
     *
     * @return 풀스크린 팝업 플래그 true :: 사용중지 false :: 사용
     */
    public static boolean getStopPopUpFlag() {
        try {
            // True only for a stored 1. The default -1 and the 0 written by
            // setStopPopUpFlag(false) both read as false.
            return controller.getConfigStore()
                    .getLong(StorageKey.LONG_POP_UP_STOP_FLAG, -1) == 1;
        } catch (NullPointerException e2) {
            AbxLog.d("getDataRegistry is called before controller.startcontroller", true);
            return false;
        }
    }

    /***
     * Stacking 설정
     *
     * @return Stacking값 리턴
     */
    public static boolean getUseStacking() {
        try {
            // The stacking booleans are stored as longs, and only 1 counts as true, matching the 1
            // or 0 that setStackingNotificationOption writes.
            return controller.getConfigStore()
                    .getLong(StorageKey.LONG_PUSH_DB_USE_STACKING, 0) == 1;
        } catch (NullPointerException e2) {
            AbxLog.d("getDataRegistry is called before controller.startcontroller", true);
            return false;
        }
    }

    /***
     * UseTitleForStacking 설정
     *
     * @return UseTitleForStacking값 리턴
     */
    public static boolean getUseTitleforStacking() {
        try {
            return controller.getConfigStore()
                    .getLong(StorageKey.LONG_PUSH_DB_USE_TITLE_FOR_STACKING, 0) == 1;
        } catch (NullPointerException e2) {
            AbxLog.d("getDataRegistry is called before controller.startcontroller", true);
            return false;
        }
    }

    /***
     * Visibility 설정
     *
     * @return Visibility값 리턴
     */
    public static int getVisibility() {
        try {
            // Stored as a long by setNotificationOption and narrowed back to int here. Gives 0
            // when absent or unreadable.
            return (int) controller.getConfigStore()
                    .getLong(StorageKey.LONG_PUSH_DB_VISIBILITY, 0);
        } catch (NullPointerException e2) {
            AbxLog.d("getDataRegistry is called before controller.startcontroller", true);
            return 0;
        }
    }

    /***
     * foreground 인지 background 인지 확인
     *
     * @return true(포그라운드), false(백그라운드)
     */
    public static boolean inForeground() {
        // Reads the shared foreground flag, which onPause sets to false.
        return AppState.getInstance().foreground.get();
    }

    /***
     * SDK 생성
     */
    public static void initialize(Context context, String appKey, String secretKey) {
        controller.initialize(context, appKey, secretKey);
    }

    /***
     * SDK 모두 중지 상태인지 확인한다
     */
    public static boolean isSelvedexAllStop() {
        return AppState.getInstance().allStopped.get();
    }

    /***
     * SDK 일시 중지 상태인지 확인한다
     */
    public static boolean isSelvedexPause() {
        return AppState.getInstance().paused.get();
    }

    /**
     * firstopened 발송 유무 확인
     */
    public static boolean isFirstOpenTriggered() {
        try {
            // Returns true when no last first-open id is stored and false once one is. A store
            // failure also gives false, which lets deeplink and deeplinkWithIntent dispatch.
            return controller.getConfigStore().getString(StorageKey.STRING_LAST_FIRSTOPEN_ID,
                    null) == null;
        } catch (NullPointerException e) {
            AbxLog.d("getDataRegistry is called before controller.startcontroller", true);
            return false;
        }
    }

    public static boolean isGdprForgetMe() {
        return controller.isGdprForgetMe();
    }

    public static boolean isGdprForgetMeSync() {
        return AppState.getInstance().gdprForgetMeSynced.get();
    }

    /**
     * 특정 value와 일치하는 user_id가 User Property에 있는지 여부 조회
     */
    public static boolean isLoginIdExist(String loginId) {
        Set<Map.Entry<String, Object>> properties = getCurrentUserPropertyModel().values.entrySet();
        boolean matchResult = false;

        for (Map.Entry<String, Object> p : properties) {
            // Values are compared in their stored, type-prefixed form, so loginId "u1" matches
            // only a user_id value of exactly "string:u1". A null loginId is compared as
            // "string:null".
            if ("user_id".equals(p.getKey()) && ("string:" + loginId).equals(p.getValue())) {
                matchResult = true;
                break;
            }
        }
        return matchResult;
    }

    /**
     * SDK 초기화 여부 조회
     *
     * @return SDK 초기화 여부
     */
    public static boolean isSdkInitialized() {
        return AppState.getInstance().initialized.get();
    }

    /***
     * Activity 종료 이벤트
     *
     * @param activity 종료되는 Activity
     */
    public static void onDestroy(Activity activity) {
        SdkController sdkController = controller;
        ActivityTracker activityTracker = sdkController.domainHandler;
        // Does nothing when no tracker is set. Otherwise the current view is dismissed before the
        // activity is reported as paused.
        if (activityTracker != null) {
            activityTracker.dismissCurrentView();
            sdkController.domainHandler.onActivityPaused(activity);
        }
    }

    /***
     * Activity Pause 이벤트
     */
    public static void onPause() {
        // The foreground flag is cleared before the ON_PAUSE dispatch, so inForeground already
        // reads false by the time the controller gets that event.
        AppState.getInstance().foreground.getAndSet(false);
        controller.dispatch(SdkController.SdkEvent.ON_PAUSE);
    }

    /**
     * 액티비티 resume 이벤트 수집 및 전송
     */
    public static void onResume(Activity activity) {
        controller.onResume(activity);
    }

    /***
     * abx 이벤트 전송
     *
     * @param eventName abx 이벤트명
     */
    public static void postAbxEvent(String eventName) {

        controller.showInAppMessage(eventName);
        // Same steps as event(String), but with the "abx" category string.
        Event event = new Event("abx", eventName, null, 0, 0);
        controller.logEvent(event);
    }

    /**
     * abx 이벤트 전송(파라미터 있음)
     *
     * @param eventName  이벤트 명
     * @param properties 이벤트 파라미터 객체
     */
    public static void postAbxEvent(String eventName, JSONObject properties) {
        controller.showInAppMessage(eventName);
        // The properties become a map without the type-prefix step, unlike the page number added
        // in postSameAbxEvent.
        Event event = new Event("abx", eventName, CommonUtils.getMapFromJSONObject(properties), 0,
                0);
        controller.logEvent(event);
    }

    /**
     * 같은 abx 이벤트를 페이지별로 전송
     *
     * @param eventName  이벤트명
     * @param properties 이벤트 파라매터 객체 배열
     */
    public static void postSameAbxEvent(String eventName, List<JSONObject> properties) {
        // Every page event shares this groupId, the prevId read once below and a single timestamp,
        // so all pages of one call carry the same id and time.
        String groupId = CommonUtils.randomUUIDWithCurrentTime();
        String prevId;
        try {
            prevId = controller.getConfigStore().getString(StorageKey.STRING_PREV_ID, null);
        } catch (NullPointerException e) {
            AbxLog.d("getDataRegistry is called before controller.startcontroller", true);
            // If the store can't be read, nothing is posted, and the in-app message check does not
            // run either.
            return;
        }
        String timeUtc = CommonUtils.getCurrentUTCInDBFormat();

        // The in-app message check runs once for the whole batch, not once per page.
        controller.showInAppMessage(eventName);

        // Pages are numbered from 1 in list order, and an empty list posts no event.
        int page = 1;
        for (JSONObject property_per_page : properties) {
            try {
                JSONObject page_base = new JSONObject();
                // The page number goes through parseValueWithDataType so it gets the same
                // typed-prefix string form as other values. It is then written into the caller's
                // own JSONObject.
                page_base.put("abx:page", page);
                page_base =
                        CommonUtils.parseValueWithDataType(page_base, CommonUtils.FixType.PREFIX);
                property_per_page.put("abx:page", page_base.getString("abx:page"));
            } catch (JSONException e) {
                // On a JSON error the page is still posted, only without its page number.
                AbxLog.e(Arrays.toString(e.getStackTrace()), true);
            }

            Event event = new Event(
                    groupId, prevId, "abx", eventName, CommonUtils.getMapFromJSONObject(property_per_page),
                    timeUtc);

            controller.logEvent(event);
            page++;
        }

    }

    /***
     * 푸시 오픈 이벤트 트래킹
     */
    public static void pushEventTracking(JSONObject properties) {
        // Posts at once only after the SDK has started. Before that, one pending open is kept, and
        // each call overwrites the values of the previous one.
        if (AppState.getInstance().started.get()) {
            Event event = new Event(
                    "abx",
                    "open_push",
                    CommonUtils.getMapFromJSONObject(
                            CommonUtils.parseValueWithDataType(properties, CommonUtils.FixType.PREFIX)
                    ),
                    0,
                    0);
            controller.showInAppMessage(event.eventName);
            controller.logEvent(event);
        } else {
            // 아직 전송할 수 없으면 이벤트 정보를 보관
            PendingPushOpenHolder.getInstance().pending.getAndSet(true);
            // The kept map is built from the raw properties, without the type-prefix step that the
            // started branch applies.
            PendingPushOpenHolder.getInstance().values = CommonUtils.getMapFromJSONObject(properties);
        }
    }

    public static void restartSDK(String userId, Runnable onSuccess, Runnable onFail) {
        controller.dispatch(SdkController.SdkEvent.RESTART_SDK, userId, onSuccess,
                onFail);
    }

    public static void runInBackGroundInOrder(Runnable runnable) {
        // The two background helpers differ only in the dispatch event used, ordered or unordered;
        // the runnable is passed on unchanged.
        controller.dispatch(SdkController.SdkEvent.RUN_IN_BACKGROUND_IN_ORDER, runnable);
    }

    public static void runInBackGroundWithoutOrder(Runnable runnable) {
        controller.dispatch(SdkController.SdkEvent.RUN_IN_BACKGROUND_WITHOUT_ORDER, runnable);
    }


    /**
     * 사용자 속성 저장(CI)<br> 사용자 속성을 저장 처리한다. 전달되어진 사용자 속성의 키에
     * "abxwalterci_"가 prefix로 붙여진다.
     *
     * @param properties 사용자 속성 객체
     */
    public static void saveCi(JSONObject properties) {
        // Applies the "abxwalterci_" key prefix and the key limit, then saves through the same
        // controller call as saveUserProperty.
        PropertyUpdates userProperties = buildPrefixedUserProperties(properties);
        controller.saveUserProperty(userProperties);
    }

    /**
     * 사용자 속성 저장
     *
     * @param properties 사용자 속성 객체
     */
    public static void saveUserProperty(JSONObject properties) {
        PropertyUpdates userProperties = buildUserProperties(properties);
        controller.saveUserProperty(userProperties);
    }

    /**
     * 사용자 속성 저장(이벤트 발생 없음)
     *
     * @param properties 사용자 속성 객체
     */
    public static void saveUserPropertyWithoutEvent(JSONObject properties) {
        PropertyUpdates userProperties = buildUserProperties(properties);
        // Uses the same limit and conversion as saveUserProperty, but passes the queue to
        // saveUserPropertyWithoutEvent.
        controller.saveUserPropertyWithoutEvent(userProperties);
    }

    /**
     * 페이지뷰 자동 트래킹 DEPRECATED!!
     */
    public static void setAppScanEnable(boolean ignore) {
        // The argument is ignored, and only a log line is written.
        AbxLog.d("AbxApplicationScan:: DEPRECATED!!!", true);
    }

    /**
     * 이벤트 전송 횟수 설정
     *
     * @param count 누적 전송 이벤트 수
     */
    public static void setCountInterval(int count) {
        // Stored on the scheduler holder without any range check, so any int, including 0 or a
        // negative number, is kept as given.
        UploadSchedulerHolder.getInstance().uploadCount = count;
        AbxLog.v("set EventUploadCountInterval : " + count, true);
    }

    /**
     * 서버 세팅 변경 (개발 상태)
     *
     * @param context context
     */
    public static void setDevState(Context context) {
        // Reads the dev state from the context's environment and applies it to the endpoint
        // settings in one step.
        ApiEndpoints.applyDevState(EnvironmentUtils.getDevState(context));
    }

    /**
     * 사용자 위치 권한 설정
     *
     * @param enableLocationListening 위치권한 설정
     */
    public static void setEnableLocationListening(Boolean enableLocationListening) {
        // Goes through putDataRegistry with the same trailing arguments as the other settings
        // writes here, and a null Boolean is passed on as given.
        controller.putDataRegistry(new SettingValue(
                StorageKey.BOOLEAN_LOCATION_PERMISSION_GRANTED,
                enableLocationListening,
                5,
                "com.igaworks.v2.core.SelveDexRm",
                true
        ));
    }

    /**
     * 사용자 위치 설정
     *
     * @param latitude  위도(double)
     * @param longitude 경도(double)
     */
    public static void setLocation(double latitude, double longitude) {
        // Stores a fresh random UUID before latitude and longitude, so each call gets a new id
        // even for the same coordinates.
        controller.putDataRegistry(new SettingValue(
                StorageKey.STRING_LOCATION_LWID,
                UUID.randomUUID().toString(),
                5,
                "com.igaworks.v2.core.SelveDexRm",
                true
        ));
        controller.putDataRegistry(new SettingValue(
                StorageKey.DOUBLE_LOCATION_LAT,
                latitude,
                5,
                "com.igaworks.v2.core.SelveDexRm",
                true
        ));
        controller.putDataRegistry(new SettingValue(
                StorageKey.DOUBLE_LOCATION_LNG,
                longitude,
                5,
                "com.igaworks.v2.core.SelveDexRm",
                true
        ));
    }

    /***
     * Notification Channel 설정
     *
     * @param name            String
     * @param description     String
     * @param importance      Int
     * @param enableVibration boolean
     */
    public static void setNotificationChannel(String name, String description, int importance,
                                              boolean enableVibration) {
        controller.putDataRegistry(new SettingValue(
                StorageKey.STRING_PUSH_DB_NOTIFICATION_CHANNEL_NAME,
                name,
                5,
                "com.igaworks.v2.core.push.notification.AbxPushCommonDAO",
                true
        ));
        controller.putDataRegistry(new SettingValue(
                StorageKey.STRING_PUSH_DB_NOTIFICATION_CHANNEL_DESCRIPTION,
                description,
                5,
                "com.igaworks.v2.core.push.notification.AbxPushCommonDAO",
                true
        ));
        // Importance is widened to long here, and getImportance narrows it back to int.
        controller.putDataRegistry(new SettingValue(
                StorageKey.LONG_PUSH_DB_IMPORTANCE,
                Long.valueOf(importance),
                5,
                "com.igaworks.v2.core.push.notification.AbxPushCommonDAO",
                true
        ));
        // Vibration is stored as the long 1 or 0, which getNotificationChannelVibrate reads back.
        long setValue = 0;
        if (enableVibration) {
            setValue = 1;
        }
        controller.putDataRegistry(new SettingValue(
                StorageKey.LONG_PUSH_DB_NOTIFICATION_CHANNEL_VIBRATE,
                setValue,
                5,
                "com.igaworks.v2.core.push.notification.AbxPushCommonDAO",
                true
        ));
    }

    /***
     * Push Notification 우선순위와 공개 범위를 설정할 수 있다
     *
     * @param priority   우선순위
     * @param visibility 공개 범위
     */
    public static void setNotificationOption(int priority, int visibility) {
        // Both writes share one try, so if the first one throws, visibility is not written.
        try {
            controller.putDataRegistry(new SettingValue(
                    StorageKey.LONG_PUSH_DB_PRIORITY,
                    Long.valueOf(priority),
                    5,
                    "com.igaworks.v2.core.push.notification.AbxPushCommonDAO",
                    true
            ));
            controller.putDataRegistry(new SettingValue(
                    StorageKey.LONG_PUSH_DB_VISIBILITY,
                    Long.valueOf(visibility),
                    5,
                    "com.igaworks.v2.core.push.notification.AbxPushCommonDAO",
                    true
            ));
        } catch (Exception e) {
            AbxLog.d("ERROR :: can't set push properties", true);
        }
    }

    /***
     * SmallIcon / LargeIcon 이미지 이름 및 색상 설정하기
     *
     * @param small_icon String
     * @param large_icon String
     * @param ARGB       ARGB(-1이면 해당 기능 사용 안함, default -1)
     */
    public static void setPushIconStyle(String small_icon, String large_icon, int ARGB) {
        try {
            controller.putDataRegistry(new SettingValue(
                    StorageKey.STRING_PUSH_DB_SMALL_ICON_NAME,
                    small_icon,
                    5,
                    "com.igaworks.v2.core.push.notification.AbxPushCommonDAO",
                    true
            ));
            controller.putDataRegistry(new SettingValue(
                    StorageKey.STRING_PUSH_DB_LARGE_ICON_NAME,
                    large_icon,
                    5,
                    "com.igaworks.v2.core.push.notification.AbxPushCommonDAO",
                    true
            ));
            // -1 means no color: the key is not written, so an earlier color stays stored and
            // getARGB keeps returning it.
            if (ARGB != -1) {
                controller.putDataRegistry(new SettingValue(
                        StorageKey.LONG_PUSH_DB_ARGB,
                        Long.valueOf(ARGB),
                        5,
                        "com.igaworks.v2.core.push.notification.AbxPushCommonDAO",
                        true
                ));
            }
        } catch (Exception e) {
            AbxLog.d("ERROR :: can't set push properties", true);
        }
    }

    /***
     * Push Registration ID 값을 설정하고 set_push 이벤트를 전송
     *
     * @param registrationID Push Registration ID
     */
    public static void setRegistrationID(String registrationID) {
        // The id is stored first, then a set_push event is posted. updatePushEnable and
        // updateOsPushEnable post the same event after their own writes.
        controller.putDataRegistry(new SettingValue(
                StorageKey.STRING_REGISTRATION_ID,
                registrationID,
                5,
                "com.igaworks.v2.core.push.PushController",
                true
        ));
        Event event = new Event("abx", "set_push", null, 0, 0);
        controller.showInAppMessage(event.eventName);
        controller.logEvent(event);
    }

    /***
     * Stacking Notification 사용 여부 설정
     *
     * @param use_stacking               boolean
     * @param use_title_for_stacking     boolean
     * @param stacking_big_content_title String
     * @param stacking_big_content_text  String
     * @param stacking_content_title     String
     * @param stacking_content_text      String
     */
    public static void setStackingNotificationOption(boolean use_stacking,
                                                     boolean use_title_for_stacking,
                                                     String stacking_big_content_title,
                                                     String stacking_big_content_text,
                                                     String stacking_content_title,
                                                     String stacking_content_text) {


        // All six writes sit in one try, so an exception stops the remaining writes. The two flags
        // become the long 1 or 0.
        try {
            controller.putDataRegistry(new SettingValue(
                    StorageKey.LONG_PUSH_DB_USE_STACKING,
                    (long) (use_stacking ? 1 : 0),
                    5,
                    "com.igaworks.v2.core.push.notification.AbxPushCommonDAO",
                    true
            ));
            controller.putDataRegistry(new SettingValue(
                    StorageKey.LONG_PUSH_DB_USE_TITLE_FOR_STACKING,
                    (long) (use_title_for_stacking ? 1 : 0),
                    5,
                    "com.igaworks.v2.core.push.notification.AbxPushCommonDAO",
                    true
            ));
            // The four text options pass this class's name as the source argument, while the two
            // flags above pass a fixed string.
            controller.putDataRegistry(new SettingValue(
                    StorageKey.STRING_PUSH_DB_STACKING_BIG_CONTENT_TITLE,
                    stacking_big_content_title,
                    5,
                    CoreWrapper.class.getName(),
                    true
            ));
            controller.putDataRegistry(new SettingValue(
                    StorageKey.STRING_PUSH_DB_STACKING_BIG_CONTENT_SUMMARY_TEXT,
                    stacking_big_content_text,
                    5,
                    CoreWrapper.class.getName(),
                    true
            ));
            controller.putDataRegistry(new SettingValue(
                    StorageKey.STRING_PUSH_DB_STACKING_CONTENT_TITLE,
                    stacking_content_title,
                    5,
                    CoreWrapper.class.getName(),
                    true
            ));
            controller.putDataRegistry(new SettingValue(
                    StorageKey.STRING_PUSH_DB_STACKING_CONTENT_TEXT,
                    stacking_content_text,
                    5,
                    CoreWrapper.class.getName(),
                    true
            ));
        } catch (Exception e) {
            AbxLog.d("ERROR :: can't set stacking option properties", true);
        }
    }

    public static void setStageState(Context context) {
        ApiEndpoints.applyStageState(EnvironmentUtils.getStageState(context));
    }

    /***
     * 풀스크린 팝업 사용 중지 플래그
     *
     * @param flag 풀스크린 팝업 플래그 true :: 사용중지 false :: 사용
     */
    public static void setStopPopUpFlag(boolean flag) {
        // Stored as 1 or 0, and getStopPopUpFlag treats only 1 as stopped.
        controller.putDataRegistry(new SettingValue(
                StorageKey.LONG_POP_UP_STOP_FLAG,
                flag ? 1L : 0L,
                5,
                "com.igaworks.v2.core.push.popup.AbxPopUpCommonDAO",
                true
        ));
    }

    /**
     * SDK에서 수집된 이벤트를 전송하는 주기 설정하기
     *
     * @param millis 타임인터벌
     */
    public static void setTimeInterval(int millis) {
        UploadScheduler uploadScheduler = UploadSchedulerHolder.getInstance();
        // The interval is set before the timer is cancelled and restarted, so startTimer runs with
        // the new value.
        uploadScheduler.intervalMillis = millis;
        uploadScheduler.cancel();
        uploadScheduler.startTimer();
        AbxLog.v("set EventUploadTimeInterval : " + millis, true);
    }

    /***
     * sdk 시작
     *
     * @param context context
     */
    public static void startController(Context context) {
        // The container gets its context before anything asks it for components.
        AbxLog.checkDebugAppInstalled(context);
        ComponentProvider componentProvider = new ComponentContainer();
        componentProvider.setContext(context);
        abx.push.PushEventStore.createInstance(context, null);

        SdkController sdkController = controller;
        sdkController.contextProvider = componentProvider;
        sdkController.logger = componentProvider.getLogger();
        // Each call replaces the executor and both queues with new instances, so the controller
        // drops its references to any earlier ones.
        sdkController.executor = Executors.newSingleThreadExecutor();

        sdkController.resumeQueue = new ConcurrentLinkedQueue();
        sdkController.pendingQueue = new ConcurrentLinkedQueue();

        try {
            // The config store is assigned before registerConfigListeners and the
            // DefaultSdkController are set up. If getDataRegistry throws ComponentException, the
            // store is not assigned and the SDK is disabled.
            sdkController.configStore = sdkController.contextProvider.getDataRegistry();

            sdkController.registerConfigListeners();
            ActivityTracker tracker =
                    sdkController.domainHandler = componentProvider.getActivityTracker();

            // The new DefaultSdkController is kept on the controller and also handed back to the
            // container as its configuration.
            DefaultSdkController sdkContext =
                    (DefaultSdkController) (sdkController.sdkContext = new DefaultSdkController(componentProvider, tracker));
            sdkController.contextProvider.setConfiguration(sdkContext);
        } catch (ComponentException e) {
            // A ComponentException from any of these steps is logged and disables the SDK instead
            // of reaching the caller.
            sdkController.logger.logError(e.toString());
            sdkController.disableSdk("Cannot start controller.");
        }
    }

    /***
     * sdk 종료
     */
    public static void stopController() {
        SdkController sdkController = controller;
        // Shuts down the executor first and then the tracker, skipping either one that isn't set.
        // Per ExecutorService.shutdown, tasks already submitted still run and new ones are
        // refused.
        ExecutorService executor = sdkController.executor;
        if (executor != null) {
            executor.shutdown();
        }

        ActivityTracker activityTracker = sdkController.domainHandler;
        if (activityTracker != null) {
            activityTracker.shutdown();
        }
    }

    /***
     * OS에서 제어하는 Push Notification 설정
     *
     * @param is_push_enable_os boolean
     */
    public static void updateOsPushEnable(boolean is_push_enable_os) {
        try {
            // Written directly to the store rather than through putDataRegistry, so an unavailable
            // store is caught here and no set_push event is posted.
            controller.getConfigStore().putUnit(new SettingValue(
                    StorageKey.BOOLEAN_IS_PUSH_ENABLE_OS,
                    is_push_enable_os,
                    5,
                    "com.igaworks.v2.core.push.PushController",
                    true
            ));
        } catch (NullPointerException e) {
            AbxLog.d("getDataRegistry is called before controller.startcontroller", true);
            return;
        }

        Event event = new Event("abx", "set_push", null, 0, 0);
        controller.showInAppMessage(event.eventName);
        controller.logEvent(event);

        AbxLog.d("CoreWrapper.updateOsPushEnable is called", true);
    }

    /***
     * Push Notification 수신 OnOff 설정
     *
     * @param is_push_enable boolean
     */
    public static void updatePushEnable(boolean is_push_enable) {
        // Unlike updateOsPushEnable, this write goes through putDataRegistry and has no
        // NullPointerException handling here before the set_push event is posted.
        controller.putDataRegistry(new SettingValue(
                StorageKey.BOOLEAN_IS_PUSH_ENABLE,
                is_push_enable,
                5,
                "com.igaworks.v2.core.push.PushController",
                true
        ));

        Event event = new Event("abx", "set_push", null, 0, 0);
        controller.showInAppMessage(event.eventName);
        controller.logEvent(event);
    }

}
