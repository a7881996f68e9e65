/*
 * Copies a map's entries one by one into a JSON object, with each key becoming a top-level field.
 */
package io.selvedex.sdk.domain.payload;

import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public final class MapPayload implements JsonSerializable {
  public final String snapshotId;
  public final Map values;

  public MapPayload(final String snapshotId, final Map values) {
    this.snapshotId = snapshotId;
    this.values = values;
  }

  @Override
  public JSONObject toJson() throws JSONException {
    JSONObject json = new JSONObject();
    // The raw map's keys are read as Strings, so a non-String key throws ClassCastException and a
    // null map throws NullPointerException.
    Set<String> keySet = values.keySet();
    for (String key : keySet) {
      json.put(key, values.get(key));
    }
    return json;
  }
}
