/*
 * Gathers install attribution values into a map keyed by abx-prefixed names. collectInstallInfo
 * first connects to the install referrer service and blocks until the latch is released. It then
 * reads the referrer click time, install start time, URL and tracking id from the shared
 * InstallReferrerData, and adds the package's first install time and the current time, both in
 * seconds.
 */
package io.selvedex.sdk.component.session;

import android.content.Context;
import android.content.pm.PackageManager;

import com.android.installreferrer.api.InstallReferrerClient;

import io.selvedex.sdk.component.AbxLog;
import io.selvedex.sdk.component.InstallReferrerCallback;
import io.selvedex.sdk.component.InstallReferrerData;
import io.selvedex.sdk.datasync.DataRegistry;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

public final class InstallInfoCollector {

    public DataRegistry storage;
    public Context context;

    public InstallInfoCollector(final DataRegistry storage, final Context context) {
        this.storage = storage;
        this.context = context;
    }

    public Map collectInstallInfo() {
        final InstallReferrerData installReferrerData = new InstallReferrerData(this.context);
        try {
            final InstallReferrerClient referrerClient = InstallReferrerClient.newBuilder(installReferrerData.context).build();
            final CountDownLatch referrerLatch = new CountDownLatch(1);
            referrerClient.startConnection(new InstallReferrerCallback(installReferrerData, referrerClient, referrerLatch));
            // Waits with no timeout, so the calling thread stays blocked until the latch handed to
            // the callback is counted down. If the connection throws, the map is built from
            // whatever the data object already holds.
            referrerLatch.await();
        }
        catch (Exception e) {
            AbxLog.e(Arrays.toString(e.getStackTrace()), true);
        }
        final HashMap hashMap = new HashMap();
        hashMap.put("abx:market_install_btn_clicked", installReferrerData.referrerClickTime);
        hashMap.put("abx:app_install_start", installReferrerData.installStartTime);
        try {
            // firstInstallTime is in milliseconds; dividing by 1000 gives seconds, so
            // 1,700,000,000,123 becomes 1,700,000,000, the same unit used for app_first_open.
            hashMap.put("abx:app_install_completed", (int)(context.getPackageManager().getPackageInfo(this.context.getPackageName(), 0).firstInstallTime / 1000L));
        }
        catch (PackageManager.NameNotFoundException e) {
            hashMap.put("abx:app_install_completed", 0);
        }
        hashMap.put("abx:referrer", installReferrerData.referrerUrl);
        hashMap.put("abx:app_first_open", (int)(System.currentTimeMillis() / 1000L));
        hashMap.put("abx:click_adkey", installReferrerData.trackingId);

        return hashMap;
    }
}
