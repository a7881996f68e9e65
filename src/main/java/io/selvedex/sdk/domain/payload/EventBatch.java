/*
 * Request body for the event batch endpoint: toJson nests the shared common object and the events
 * array under common and evts. getPath returns ApiEndpoints.EVENT_BATCH_PATH.
 */
package io.selvedex.sdk.domain.payload;

import io.selvedex.sdk.domain.ApiEndpoints;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class EventBatch implements ApiRequest {

    private JSONObject common;
    private JSONArray events;

    public EventBatch(JSONObject common, JSONArray events) {
        this.common = common;
        this.events = events;
    }

    @Override
    public JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("common", common);
        // A null events array or common object drops its key, because org.json removes a key on a
        // null put.
        json.put("evts", events);
        return json;
    }

    @Override
    public String getPath() {
        return ApiEndpoints.EVENT_BATCH_PATH;
    }
}
