/*
 * Marks a JSON payload that also names the endpoint path it is sent to.
 */
package io.selvedex.sdk.domain.payload;

public interface ApiRequest extends JsonSerializable {
  String getPath();
}
