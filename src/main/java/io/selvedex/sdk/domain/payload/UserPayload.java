/*
 * Request body for the user endpoint: toJson sends a trimmed identity, the user id, the operation
 * label, a fixed platform, the event time and a caller-supplied req object. getPath returns
 * ApiEndpoints.USER_PATH.
 */
package io.selvedex.sdk.domain.payload;

import io.selvedex.sdk.domain.ApiEndpoints;
import io.selvedex.sdk.utils.CommonUtils;

import org.json.JSONException;
import org.json.JSONObject;

public final class UserPayload implements ApiRequest {

    private final DeviceIds identity;
    private final String userId;
    private final UserOp type;
    private final String eventDatetime;
    private final JSONObject req;

    /**
     * Stamps eventDatetime at construction with getCurrentUTCInDBFormat, so the time reflects when
     * the payload was built, not when it is serialized.
     */
    public UserPayload(DeviceIds identity, String userId, UserOp type, JSONObject req) {
        this.identity = identity;
        this.userId = userId;
        this.type = type;
        this.eventDatetime = CommonUtils.getCurrentUTCInDBFormat();
        this.req = req;
    }

    public UserPayload(DeviceIds identity, String userId, UserOp type, String eventDatetime, JSONObject req) {
        this.identity = identity;
        this.userId = userId;
        this.type = type;
        this.eventDatetime = eventDatetime;
        this.req = req;
    }

    @Override
    public JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();

        // Six identity keys are stripped before sending; removing a key that is absent has no
        // effect.
        JSONObject idsJson = identity.toJson();
        idsJson.remove("igaw_id");
        idsJson.remove("ad_id_opt_out");
        idsJson.remove("device_id");
        idsJson.remove("registration_id");
        idsJson.remove("is_push_enable");
        idsJson.remove("is_push_enable_os");
        json.put("identity", idsJson);
        // The key is always present: a null or empty id is sent as JSON null, so "" becomes
        // user_id: null.
        json.put("user_id", (userId != null && !userId.equals("")) ? userId : JSONObject.NULL);
        // type must be non-null, since its label is read without a check.
        json.put("type", type.label);
        json.put("platform", "and");
        json.put("event_datetime", eventDatetime);
        json.put("req", req);
        return json;
    }

    @Override
    public String getPath() {
        return ApiEndpoints.USER_PATH;
    }
}
