/*
 * Holds the request URL templates in public static fields, which the static block fills for the
 * default server; each has one %s for the app key. For example, String.format(EVENT_BATCH_PATH,
 * "key") gives the server followed by /api/v1/key/events. useServer rebuilds all six fields
 * together.
 */
package io.selvedex.sdk.domain;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/**
 * The back end's URL templates, one per request, each formatted with the app key. An app points
 * every endpoint at a server of its choosing with applyDevState/applyStageState (see
 * EnvironmentUtils.getDevState).
 */
public final class ApiEndpoints {
    private static final String SERVER = "https://api.selvedex.io";

    /**
     * Not final, so a server switch is seen only by URLs formatted after it.
     */
    public static String EVENT_BATCH_PATH;
    public static String USER_PATH;
    public static String DEVICE_ID_PATH;
    public static String inAppMessage;
    public static String subjectRequest;
    public static String APP_CONFIG_URL;

    /**
     * Property keys the SDK itself writes; they go out as "abx:key", all others as "c:key".
     */
    public static final Set<String> AbxPropertyKeys = new HashSet<>(Arrays.asList(
            "referrer", "open_type", "click_adkey", "page", "app_first_open",
            "app_install_start", "app_install_completed", "market_install_btn_clicked",
            "deeplink_url", "deeplink_open"));

    /**
     * Event-parameter keys reserved for the SDK.
     */
    public static final Set<String> AbxEventKeys = new HashSet<>(Arrays.asList(
            "gf:event_type", "gf:campaign_id", "gf:action_id", "gf:is_image_downloaded",
            "gf:image_url", "gf:image_size"));

    static {
        useServer(SERVER);
    }

    private ApiEndpoints() {
    }

    private static void useServer(String server) {
        EVENT_BATCH_PATH = server + "/api/v1/%s/events";
        USER_PATH = server + "/api/v1/%s/user";
        DEVICE_ID_PATH = server + "/api/v1/%s/deeplink";
        inAppMessage = server + "/inappmessage/v1/%s/campaigns";
        subjectRequest = server + "/opengdpr_requests/%s";
        APP_CONFIG_URL = server + "/config/v1/%s/config.json";
    }

    /**
     * Points every endpoint at the given server ("http://host:port"); null keeps them as they are.
     */
    public static void applyDevState(String server) {
        // A null server changes nothing, so the current server stays; the server string is used as
        // given, so a trailing slash leads to a double slash in every path.
        if (server != null) {
            useServer(server);
        }
    }

    public static void applyStageState(String server) {
        // Stage uses the same switch as dev; the two differ only in name.
        applyDevState(server);
    }
}
