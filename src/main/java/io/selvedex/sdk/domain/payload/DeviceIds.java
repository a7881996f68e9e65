/*
 * Holds one device's advertising, vendor, push and registration identifiers and renders them as a
 * flat JSON object with snake_case keys. Every field is public and mutable, so toJson reflects
 * whatever values the fields hold when it is called, not only the constructor arguments.
 */
package io.selvedex.sdk.domain.payload;

import io.selvedex.sdk.utils.EnvironmentUtils;

import org.json.JSONException;
import org.json.JSONObject;

public final class DeviceIds implements JsonSerializable {
  public String adId;
  public String gaId;
  public String uuid;
  public String idfa;
  public String idfv;
  public String igawId;
  public boolean adIdOptOut;
  public String deviceId;
  public String registrationId;
  public boolean pushEnabled;
  public boolean pushEnabledOs;

  public DeviceIds(String adId,
                   String gaId,
                   String uuid,
                   String idfa,
                   String idfv,
                   String igawId,
                   boolean adIdOptOut,
                   String deviceId,
                   String registrationId,
                   boolean pushEnabled,
                   boolean pushEnabledOs) {
    // adId is never null after construction. A missing adId falls back to the uuid with a "uuid:"
    // prefix, so uuid "abc" gives "uuid:abc" and a null uuid gives "uuid:null".
    this.adId = adId == null ? "uuid:" + uuid : adId;
    this.gaId = gaId;
    this.uuid = uuid;
    this.idfa = idfa;
    this.idfv = idfv;
    this.igawId = igawId;
    this.adIdOptOut = adIdOptOut;
    this.deviceId = deviceId;
    this.registrationId = registrationId;
    this.pushEnabled = pushEnabled;
    this.pushEnabledOs = pushEnabledOs;
  }

  @Override
  public JSONObject toJson() throws JSONException {
    // org.json drops a key whose value is put as null, so a null uuid or igawId leaves that key
    // out. Five of the ids first go through EnvironmentUtils.toJsonValue.
    JSONObject json = new JSONObject();
    json.put("adid", adId);
    json.put("gaid", EnvironmentUtils.toJsonValue(gaId));
    json.put("uuid", uuid);
    json.put("idfa", EnvironmentUtils.toJsonValue(idfa));
    json.put("idfv", EnvironmentUtils.toJsonValue(idfv));
    json.put("igaw_id", igawId);
    json.put("ad_id_opt_out", adIdOptOut);
    json.put("device_id", EnvironmentUtils.toJsonValue(deviceId));
    json.put("registration_id", EnvironmentUtils.toJsonValue(registrationId));
    json.put("is_push_enable", pushEnabled);
    json.put("is_push_enable_os", pushEnabledOs);
    return json;
  }
}
