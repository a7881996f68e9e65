/*
 * Tests install-info collection without a Play Store connection, and the referrer callback fed by
 * a stub InstallReferrerClient. The first test sets the package's first install time on
 * Robolectric's package manager and reads the map that InstallInfoCollector builds. The second
 * test checks that the callback parses the referrer, ends the connection and counts down the
 * latch.
 */
package io.selvedex.sdk.component.session;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Bundle;

import com.android.installreferrer.api.InstallReferrerClient;
import com.android.installreferrer.api.InstallReferrerStateListener;
import com.android.installreferrer.api.ReferrerDetails;

import io.selvedex.sdk.component.DefaultLogger;
import io.selvedex.sdk.component.InstallReferrerCallback;
import io.selvedex.sdk.component.InstallReferrerData;
import io.selvedex.sdk.datasync.DataRegistry;
import io.selvedex.sdk.storage.prefs.SharedPrefsStore;

import java.util.Map;
import java.util.concurrent.CountDownLatch;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class InstallInfoCollectorTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void withoutPlayStoreTheInstallInfoStillCarriesInstallTimes() {
        // firstInstallTime is in milliseconds; the collector must reduce it to seconds.
        shadowOf(context.getPackageManager()).getInternalMutablePackageInfo(context.getPackageName())
                .firstInstallTime = 1_700_000_000_123L;
        DataRegistry registry = new DataRegistry(new SharedPrefsStore(context), new DefaultLogger());

        Map info = new InstallInfoCollector(registry, context).collectInstallInfo();

        // 1_700_000_000_123 ms / 1000 = 1_700_000_000 once the 123 ms are dropped; the map must
        // hold an Integer for this equality to pass.
        assertEquals(1_700_000_000, info.get("abx:app_install_completed"));
        // -1L stands for the referrer times that are missing when there is no referrer service.
        assertEquals(-1L, info.get("abx:market_install_btn_clicked"));
        assertEquals(-1L, info.get("abx:app_install_start"));
        // The first-open time is taken at collection, in seconds, so it must lie within a minute
        // of now.
        int firstOpen = (Integer) info.get("abx:app_first_open");
        assertTrue(Math.abs(System.currentTimeMillis() / 1000L - firstOpen) < 60);
    }

    @Test
    public void referrerDetailsFillTheDataAndReleaseTheLatch() {
        Bundle bundle = new Bundle();
        bundle.putString("install_referrer", "utm_source=x&abx_tid=T42");
        bundle.putLong("referrer_click_timestamp_seconds", 100L);
        bundle.putLong("install_begin_timestamp_seconds", 200L);
        boolean[] ended = {false};
        // The stub calls back synchronously with response code 0, the library's OK code, so the
        // callback runs inside startConnection.
        InstallReferrerClient client = new InstallReferrerClient() {
            @Override public boolean isReady() { return true; }
            @Override public void startConnection(InstallReferrerStateListener l) { l.onInstallReferrerSetupFinished(0); }
            @Override public void endConnection() { ended[0] = true; }
            @Override public ReferrerDetails getInstallReferrer() { return new ReferrerDetails(bundle); }
        };
        InstallReferrerData data = new InstallReferrerData(context);
        CountDownLatch latch = new CountDownLatch(1);

        // Because the callback has run by the time this returns, the asserts need not wait on the
        // latch.
        client.startConnection(new InstallReferrerCallback(data, client, latch));

        // The tracking id comes from the abx_tid parameter of the referrer query string
        // "utm_source=x&abx_tid=T42".
        assertEquals("T42", data.trackingId);
        assertEquals(100L, data.referrerClickTime);
        assertEquals(200L, data.installStartTime);
        assertTrue(ended[0]);
        assertEquals(0, latch.getCount());
    }
}
