/*
 * Checks the first-open event sent when no install referrer can be had. The package's first
 * install time is set on Robolectric's package manager, and the SDK is started against StubServer.
 * The first event posted must be a first-open start_session carrying the install times and a null
 * referrer.
 */
package io.selvedex.sdk.configuration;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;

import io.selvedex.sdk.StubServer;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** With no Play Store to ask for the install referrer, the first open still goes out with the install times. */
@RunWith(RobolectricTestRunner.class)
public class FirstOpenInstallInfoTest {
    @Test
    public void firstOpenWithoutPlayStoreCarriesInstallTimes() throws Exception {
        try (StubServer stub = new StubServer()) {
            Context context = RuntimeEnvironment.getApplication();
            // Set in milliseconds; the event must carry it in whole seconds.
            shadowOf(context.getPackageManager()).getInternalMutablePackageInfo(context.getPackageName())
                    .firstInstallTime = 1_700_000_000_123L;
            stub.startSdk(context, "installappkey000000001", "installsecret000000002");
            StubServer.resume();

            // Takes the first event of the first non-empty /events post.
            JSONObject open = stub.await("/events", r -> !r.isEmpty()).get(0)
                    .getJSONObject("body").getJSONArray("evts").getJSONObject(0);
            JSONObject param = open.getJSONObject("param");
            assertEquals("start_session", open.getString("event_name"));
            assertEquals("string:first_open", param.getString("abx:open_type"));
            // 1_700_000_000_123 ms becomes 1700000000 s and is sent with its "long:" type prefix.
            assertEquals("long:1700000000", param.getString("abx:app_install_completed"));
            // -1 marks the missing install-start time.
            assertEquals("long:-1", param.getString("abx:app_install_start"));
            assertEquals(JSONObject.NULL, param.get("abx:referrer"));
        }
    }
}
