/*
 * Builds a data-erasure subject request that names the stored ADID as the identity to delete.
 * buildErasureRequest reads the app key and ADID from the DataRegistry and stamps the request with
 * the current UTC time. It then packs the identity list and partner settings into a SubjectRequest
 * under a fresh random request id.
 */
package io.selvedex.sdk.event.builder;

import io.selvedex.sdk.component.AbxLog;
import io.selvedex.sdk.domain.payload.ApiRequest;
import io.selvedex.sdk.domain.payload.SubjectRequest;
import io.selvedex.sdk.datasync.DataRegistry;
import io.selvedex.sdk.storage.StorageKey;
import io.selvedex.sdk.utils.CommonUtils;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class ErasureRequestBuilder {
    private DataRegistry storage;

    public ErasureRequestBuilder(DataRegistry storage) {
        this.storage = storage;
    }

    public final ApiRequest buildErasureRequest() {
        String appKey = storage.getString(StorageKey.STRING_APPKEY, null);
        // The identity value is read from the STRING_ADID key and is labelled
        // android_advertising_id below.
        String gaid = storage.getString(StorageKey.STRING_ADID, null);
        // Gives UTC time with milliseconds and a literal Z suffix. A new formatter is made on each
        // call because SimpleDateFormat is not thread-safe.
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        formatter.setTimeZone(TimeZone.getTimeZone("GMT+0"));
        String timestamp = formatter.format(new Date());
        String regulationType = "erasure";
        String appGroup = "";
        String exportFormat = "1.0";
        JSONArray identities = new JSONArray();
        JSONObject identity = new JSONObject();
        JSONObject partnerSettings = new JSONObject();
        try { // 삭제 대상 광고ID identity 와 selvedex partner setting 구성
            identity.put("identity_type", "android_advertising_id");
            identity.put("identity_value", CommonUtils.replaceWithJSONNull(gaid));
            identity.put("identity_format", "raw");
            identities.put(identity);
            JSONObject selveDexPartnerSettings = new JSONObject();
            selveDexPartnerSettings.put("appkey",appKey);
            selveDexPartnerSettings.put("type", "remaster");
            partnerSettings.put("gdpr.selvedex.io", selveDexPartnerSettings);
        } catch (JSONException e) {
            // If a put fails, the partly filled identity list and partner settings are still sent.
            AbxLog.e(Arrays.toString(e.getStackTrace()), true);
        }
        // Each call gets a new UUID, so repeating the request gives a different request id.
        return new SubjectRequest(UUID.randomUUID().toString(), regulationType, timestamp, identities, exportFormat, appGroup, partnerSettings);
    }

}
