/*
 * Common contract for payloads that render themselves as an org.json object.
 */
package io.selvedex.sdk.domain.payload;

import org.json.JSONException;
import org.json.JSONObject;

public interface JsonSerializable {
  JSONObject toJson() throws JSONException;
}
