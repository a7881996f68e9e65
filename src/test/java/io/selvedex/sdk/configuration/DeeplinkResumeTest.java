/*
 * Checks that the resume path does not reuse a tracked ad key. A DataRegistry saved into the same
 * SharedPrefsStore stands in for a previous run. The SDK is then started against StubServer, and
 * an activity whose intent carries that same ad key is resumed. The first event posted must be a
 * basic open.
 */
package io.selvedex.sdk.configuration;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import io.selvedex.sdk.StubServer;
import io.selvedex.sdk.component.DefaultLogger;
import io.selvedex.sdk.datasync.DataRegistry;
import io.selvedex.sdk.storage.SettingValue;
import io.selvedex.sdk.storage.StorageKey;
import io.selvedex.sdk.storage.prefs.SharedPrefsStore;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** On the resume path, the ad key the last run tracked does not open a session as a deeplink again. */
@RunWith(RobolectricTestRunner.class)
public class DeeplinkResumeTest {
    @Test
    public void theLastTrackedAdKeyOpensAsBasicOpen() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // The key is a millisecond timestamp plus a suffix; a current timestamp keeps it from
        // being rejected as stale instead of as already tracked.
        String adKey = System.currentTimeMillis() + ":c9";
        DataRegistry lastRun = new DataRegistry(new SharedPrefsStore(context), new DefaultLogger());
        // A first-open id is stored as well, so this start is not treated as a first open.
        lastRun.putUnit(new SettingValue(StorageKey.STRING_LAST_FIRSTOPEN_ID, "fo-0", 5, "test", true));
        lastRun.putUnit(new SettingValue(StorageKey.STRING_LAST_ABX_TID, adKey, 5, "test", true));
        // Written before startSdk, so the SDK reads these values at start.
        lastRun.save();

        try (StubServer stub = new StubServer()) {
            stub.startSdk(context, "resumeappkey0000000001", "resumesecret0000000002");
            Activity activity = Robolectric.buildActivity(Activity.class,
                    new Intent(Intent.ACTION_VIEW, Uri.parse("myapp://item?abx_tid=" + adKey))).setup().get();
            // Calling onResume directly is what sends the intent's link through the resume path.
            CoreWrapper.onResume(activity);

            // Waits for the first non-empty /events post and takes the first event of its "evts"
            // array.
            JSONObject open = stub.await("/events", r -> !r.isEmpty()).get(0)
                    .getJSONObject("body").getJSONArray("evts").getJSONObject(0);
            assertEquals("start_session", open.getString("event_name"));
            assertEquals("string:basic_open", open.getJSONObject("param").getString("abx:open_type"));
        }
    }
}
