/*
 * Decides whether an incoming deep link should be rejected as already used or expired: validate
 * returns true and logs the reason for a rejected link, and returns false otherwise. An accepted
 * ad key is remembered both in this instance's set and as the last key in the DataRegistry, and
 * the next call checks both of these before anything else.
 */
package io.selvedex.sdk.component;

import android.net.Uri;

import io.selvedex.sdk.storage.SettingValue;
import io.selvedex.sdk.storage.StorageKey;
import io.selvedex.sdk.datasync.DataRegistry;
import io.selvedex.sdk.utils.CommonUtils;

import java.util.HashSet;
import java.util.Map;
import java.util.concurrent.TimeUnit;

public final class DeeplinkValidator {

    private DataRegistry store;

    /**
     * Holds the ad keys accepted by this instance; the single last key kept in the store is
     * checked as well.
     */
    private HashSet usedAdKeys = new HashSet();

    public DeeplinkValidator(DataRegistry store) {
        this.store = store;
    }

    public final boolean validate(Map parameters) {
        String adkey = (String) parameters.get("abx:deeplink_adkey");
        String lastABXTid = store.getString(StorageKey.STRING_LAST_ABX_TID, null);
        String applink = (String) parameters.get("abx:deeplink_payload");
        String message = "";

        if(adkey != null && usedAdKeys.contains(adkey)) {
            message = "deeplink_adkey : " + adkey + " " + "is already used!";
        } else if(lastABXTid != null && adkey != null && lastABXTid.equals(adkey)) {
            message = "deeplink_adkey : " + adkey + " " + "is already used!";
        } else if(!CommonUtils.isNullOrEmpty(applink) && Uri.parse(applink).getQueryParameter("is_used_abx_applink") != null && Boolean.valueOf(Uri.parse(applink).getQueryParameter("is_used_abx_applink"))) {
            message = "applink : " + applink + " " + "is already used!";
        } else {
            // A link with no ad key and no used-applink marker is accepted without being recorded.
            if (adkey == null) {
                return false;
            } else {
                long currentTime = System.currentTimeMillis(),
                        adTime = 0L;
                // The ad key carries its creation time in milliseconds; "ncpi" keys carry it after the prefix
                if(adkey.contains(":")){
                    String[] parts = adkey.split(":");
                    // Index 1 for ncpi keys, else 0. With no colon or an unparsable field, adTime
                    // stays 0, so the age becomes the whole current time in hours and the key
                    // counts as expired.
                    int timeIndex = adkey.startsWith("ncpi") ? 1 : 0;
                    if (parts.length > timeIndex) {
                        try {
                            adTime = Long.valueOf(parts[timeIndex]);
                        } catch (NumberFormatException e) {
                            adTime = 0L;
                        }
                    }
                }
                long diffTime = currentTime - adTime;
                // convert truncates, so a key 168 hours 59 minutes old gives 168 and is accepted,
                // while one 169 hours old is expired.
                long ageHours = TimeUnit.HOURS.convert(diffTime, TimeUnit.MILLISECONDS);
                if (ageHours <= 168) {
                    usedAdKeys.add(adkey);
                    store.putUnit(new SettingValue(StorageKey.STRING_LAST_ABX_TID, adkey, 5, DeeplinkValidator.class.getName(), true));
                    return false;
                } else {
                    message = "deeplink_adkey : " + adkey + " " + "is expired!";
                }
            }
        }
        AbxLog.d(message,true);
        return true;
    }
}
