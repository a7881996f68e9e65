/*
 * Builds the in-app message request body, nesting the shared common payload beside a checksum, and
 * sends it to ApiEndpoints.inAppMessage.
 */
package io.selvedex.sdk.domain.payload;

import io.selvedex.sdk.domain.ApiEndpoints;

import org.json.JSONException;
import org.json.JSONObject;

public final class InAppMessageRequest implements ApiRequest {
  private JsonSerializable common;
  private String checksum;

  public InAppMessageRequest(JsonSerializable common, String checksum) {
    this.common = common;
    this.checksum = checksum;
  }

  @Override
  public JSONObject toJson() throws JSONException {
    // The result has the shape {"common": {...}, "in_app_message": {"checksum": ...}}. A null
    // common throws NullPointerException at the next put.
    JSONObject json = new JSONObject();
    JSONObject body = new JSONObject();
    body.put("checksum", checksum);
    json.put("common", common.toJson());
    json.put("in_app_message", body);
    return json;
  }

  @Override
  public String getPath() {
    return ApiEndpoints.inAppMessage;
  }
}
