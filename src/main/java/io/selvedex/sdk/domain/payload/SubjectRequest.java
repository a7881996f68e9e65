/*
 * Wraps one subject request as a JSON body sent to ApiEndpoints.subjectRequest: its id, type,
 * submission time, identities, API version, callback URLs and extensions. Each field is copied
 * straight into one snake_case key with no checks or conversion.
 */
package io.selvedex.sdk.domain.payload;

import io.selvedex.sdk.domain.ApiEndpoints;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class SubjectRequest implements ApiRequest {
  private String requestId = null;
  private String requestType = null;
  private String submittedTime = null;
  private JSONArray subjectIdentities = null;
  private String apiVersion = null;
  private String statusCallbackUrls = null;
  private JSONObject extensions = null;

  public SubjectRequest(String requestId,
                        String requestType,
                        String submittedTime,
                        JSONArray identities,
                        String apiVersion,
                        String callbackUrls,
                        JSONObject extensions) {
    this.requestId = requestId;
    this.requestType = requestType;
    this.submittedTime = submittedTime;
    this.subjectIdentities = identities;
    this.apiVersion = apiVersion;
    this.statusCallbackUrls = callbackUrls;
    this.extensions = extensions;
  }

  @Override
  public JSONObject toJson() throws JSONException {
    // org.json removes a key when it is put with null, so any field left null is missing from the
    // output rather than appearing as JSON null. subject_identities is nested as an array and
    // extensions as an object.
    JSONObject json = new JSONObject();
    json.put("subject_request_id", requestId);
    json.put("subject_request_type", requestType);
    json.put("submitted_time", submittedTime);
    json.put("subject_identities", subjectIdentities);
    json.put("api_version", apiVersion);
    json.put("status_callback_urls", statusCallbackUrls);
    json.put("extensions", extensions);
    return json;
  }

  @Override
  public String getPath() {
    return ApiEndpoints.subjectRequest;
  }
}
