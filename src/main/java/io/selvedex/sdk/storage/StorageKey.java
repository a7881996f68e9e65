/*
 * Lists every storage key, each with a fixed integer code and the data type its value must have.
 * SettingValue takes the type from its key to decide which accessor may read the value, and writes
 * the code into its JSON. fromCode maps a stored code back to a constant and falls back to NONE
 * when nothing matches. Lookups go by the code field and never by ordinal, so each code must stay
 * unique and unchanged once values have been stored with it.
 */
package io.selvedex.sdk.storage;

import static io.selvedex.sdk.storage.DataType.*;

public enum StorageKey {
    /**
     * Code 0 and any unknown code both resolve to NONE, so callers of fromCode cannot tell these
     * two cases apart.
     */
    NONE(0, STRING),
    STRING_TEST(1, STRING),
    INT_TEST(2, INT),
    BOOLEAN_TEST(3, BOOLEAN),
    FLOAT_TEST(4, FLOAT),

    BOOLEAN_GDPR_FORGET_ME(5, BOOLEAN),

    STRING_SECRETKEY(6, STRING),

    BOOLEAN_LOCATION_PERMISSION_GRANTED(7, BOOLEAN),

    /**
     * Code 50 is declared out of numeric order. That is harmless because fromCode compares codes
     * rather than positions, but moving any constant changes its ordinal().
     */
    STRING_REQUEST_DATETIME(50, STRING),

    // AdId
    STRING_ADID(10, STRING),
    STRING_UUID(11, STRING),
    STRING_IDFV(12, STRING),
    BOOLEAN_AD_ID_OPT_OUT(13, BOOLEAN),
    STRING_DEVICE_ID(14, STRING),
    STRING_REGISTRATION_ID(15, STRING),
    BOOLEAN_IS_PUSH_ENABLE(16, BOOLEAN),
    BOOLEAN_IS_PUSH_ENABLE_OS(17, BOOLEAN),
    STRING_IGAW_ID(18, STRING),
    STRING_IDFA(19, STRING),
    STRING_GAID(20, STRING),


    // DeviceInfo
    STRING_OS(30, STRING),
    STRING_MODEL(31, STRING),
    STRING_VENDOR(32, STRING),
    STRING_RESOLUTION(33, STRING),
    BOOLEAN_IS_PORTRAIT(34, BOOLEAN),
    STRING_PLATFORM(35, STRING),
    STRING_NETWORK(36, STRING),
    STRING_CARRIER(37, STRING),
    STRING_LANGUAGE(38, STRING),
    STRING_COUNTRY(39, STRING),
    INT_TIME_ZONE_OFFSET(40, INT),
    INT_DEVICE_TIME_TYPE(41, INT),
    BOOLEAN_IS_WIFI_ONLY(42, BOOLEAN),
    INT_BATT_L(43, INT),
    BOOLEAN_BATT_C(44, BOOLEAN),

    // DeviceBuildInfo
    STRING_PACKAGE_NAME(51, STRING),
    STRING_APPKEY(52, STRING),
    STRING_API_VERSION(53, STRING),
    STRING_SDK_VERSION(54, STRING),
    STRING_INSTALLER(55, STRING),
    STRING_APP_VERSION(56, STRING),
    STRING_BUILD_ID(57, STRING),

    STRING_LAST_FIRSTOPEN_ID(60, STRING),
    STRING_LAST_DEEPLINK_ID(61, STRING),
    STRING_LAST_OPEN_ID(62, STRING),
    STRING_PREV_ID(63, STRING),
    STRING_EVENT_DATETIME(64, STRING),
    STRING_GROUP(65, STRING),
    STRING_EVENT_NAME(66, STRING),
    STRING_PARAM(67, STRING),
    INT_SESSION_INTERVAL(68, INT),
    INT_SESSION_LENGTH(69, INT),
    STRING_LOG_ID(70, STRING),
    STRING_SESSION_ID(71, STRING),

    // LocationInfo
    DOUBLE_LOCATION_LAT(72, DOUBLE),
    DOUBLE_LOCATION_LNG(73, DOUBLE),
    STRING_LOCATION_LWID(74, STRING),
    STRING_USER_SNAPSHOT_ID(75, STRING),
    STRING_USER_PROPERTIES(76, STRING),
    BOOLEAN_IS_END_SESSION_SENT_LAST(77, BOOLEAN),
    STRING_LAST_CREATED_SESSION_ID(78, STRING),
    STRING_LAST_END_SESSION_ID(79, STRING),
    LONG_LAST_SESSION_CREATED_TIME(80, LONG),
    LONG_LAST_SESSION_END_TIME(81, LONG),


    // GDPR
    LONG_GDPR_FORGETME(82, LONG),
    LONG_GDPR_FORGETME_SERVER_SYNC(83, LONG),

    // S3Config
    STRING_S3_CONFIG_BLOCKED_EVTLIST(84, STRING),
    LONG_S3_CONFIG_APP_SCAN_PERIOD(85, LONG),
    LONG_S3_CONFIG_APP_SCAN_STOP(86, LONG),
    LONG_S3_CONFIG_PROPERTY_KEY_MAX(87, LONG),
    LONG_S3_CONFIG_SELVEDEX_PAUSE(88, LONG),
    LONG_S3_CONFIG_SELVEDEX_ALL_STOP(89, LONG),
    LONG_NEXT_APP_SCAN_TIME(90, LONG),

    // DailyFirstOpen
    STRING_SEND_DAILY_FIRST_OPEN_EVT(91, STRING),
    STRING_DAILY_FIRST_OPEN_PREV_DATE(92, STRING),

    STRING_ABX_NOTIFICATION_ID(93, STRING),

    LONG_APP_SCAN_ON_OFF_USER(94,LONG),

    STRING_USER_PROFILE(95, STRING),

    LONG_POP_UP_STOP_FLAG(96, LONG),

    // Push Small/Large Icon Name
    STRING_PUSH_DB_SMALL_ICON_NAME(97, STRING),
    STRING_PUSH_DB_LARGE_ICON_NAME(98, STRING),

    // Push argb
    LONG_PUSH_DB_ARGB(99, LONG),
    // Push priority
    LONG_PUSH_DB_PRIORITY(100, LONG),
    // Push visibility
    LONG_PUSH_DB_VISIBILITY(101, LONG),
    // Push use stacking
    LONG_PUSH_DB_USE_STACKING(102, LONG),
    // Push use title for stacking
    LONG_PUSH_DB_USE_TITLE_FOR_STACKING(103, LONG),
    // Push stacking content title
    STRING_PUSH_DB_STACKING_CONTENT_TITLE(104, STRING),
    // Push stacking content text
    STRING_PUSH_DB_STACKING_CONTENT_TEXT(105, STRING),
    // Push stacking big content title
    STRING_PUSH_DB_STACKING_BIG_CONTENT_TITLE(106, STRING),
    // Push stacking big content summary text
    STRING_PUSH_DB_STACKING_BIG_CONTENT_SUMMARY_TEXT(107, STRING),
    // Push notification channel name
    STRING_PUSH_DB_NOTIFICATION_CHANNEL_NAME(108, STRING),
    // Push notification channel description
    STRING_PUSH_DB_NOTIFICATION_CHANNEL_DESCRIPTION(109, STRING),
    // Push notification channel light
    LONG_PUSH_DB_NOTIFICATION_CHANNEL_LIGHT(110, LONG),
    // Push notification channel vibrate
    LONG_PUSH_DB_NOTIFICATION_CHANNEL_VIBRATE(111, LONG),
    // Push importance
    LONG_PUSH_DB_IMPORTANCE(112, LONG),

    // Push List
    INT_PUSH_LIST_EVENT_ID_FIELD(113, INT),
    LONG_PUSH_LIST_TIME_FIELD(114, LONG),
    STRING_PUSH_LIST_TITLE_FIELD(115, STRING),
    STRING_PUSH_LIST_CONTENT_FIELD(116, STRING),
    INT_PUSH_LIST_STACKED_FIELD(117, INT),
    STRING_PUSH_ENABLE(118, STRING),

    // Unsent Event Packages
    STRING_UNSENT_EVENTPACKAGES(119, STRING),

    // S3Config Socket
    STRING_S3_CONFIG_SK_IP_PORT(120, STRING),
    INT_S3_CONFIG_SK_PING_VERSION(121, INT),
    INT_S3_CONFIG_SK_PING_PERIOD_SECOND(122, INT),

    //sdk stop and sync
    BOOLEAN_IS_SDK_STOPPED(123, BOOLEAN),
    BOOLEAN_IS_SDK_STOPPED_SERVER_SYNC(124, BOOLEAN),

    STRING_INIT_RESTART_EVENT_DATETIME(125, STRING),

    //MIGRATION
    BOOLEAN_IS_MIGRATED(126, BOOLEAN), // 유저 마이그레이션 처리여부
    STRING_LAST_ABX_TID(127, STRING), // 갱신된 abx_tid
    STRING_V1_UNSENT_EVENTS(128, STRING), // v1 전송못한 이벤트 저장

    /**
     * In-app message keys start at 300, which leaves 129 to 299 unassigned, along with smaller
     * gaps such as 8, 9 and 21 to 29. A new key needs an unused code, because fromCode returns the
     * first match and a duplicate code would make the later constant unreachable.
     */
    STRING_IN_APP_MESSAGE_CHECKSUM(300, STRING),
    INT_IN_APP_MESSAGE_MINUTES_TO_EXPIRY(301, INT),
    LONG_IN_APP_MESSAGE_LAST_RESPONSE_TIME(302, LONG),
    LONG_S3_CONFIG_IN_APP_MESSAGE_ACTIVE(303, LONG);

    StorageKey(final int code, final DataType valueType) {
        this.code = code;
        this.valueType = valueType;
    }

    /**
     * Walks values() in declaration order and returns the first constant whose code equals the
     * argument. For example, fromCode(52) returns STRING_APPKEY, while fromCode(129) matches
     * nothing and returns NONE. values() builds a new array on each call, so every lookup
     * allocates and costs time in line with the number of constants.
     */
    public static StorageKey fromCode(final int code) {
        final StorageKey[] values = values();
        final int valuesLength = values.length;

        for (int i = 0; i < valuesLength; i++) {
            if (values[i].code == code) {
                return values[i];
            }
        }
        return NONE;
    }

    /**
     * This is the number SettingValue.toJson writes under "key". It is package-private, so only
     * code in this package reads it directly.
     */
    final int code;
    /**
     * This becomes SettingValue.type. For example, LONG_GDPR_FORGETME gives LONG, so asLong parses
     * the value and asBoolean throws TypeMismatchException.
     */
    final DataType valueType;

}
