/*
 * Drives the SDK through a whole run against a local stub back end: start with a key and secret,
 * resume, then check the first event batch, the fetched config and campaigns, a campaign dialog
 * opened by its trigger event, and silence after the controller stops. The stub records each
 * request by path. Its await blocks until a predicate over those records holds, so each check
 * waits for the SDK's background work instead of for a fixed time.
 */
package io.selvedex.sdk.configuration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Context;
import android.os.Looper;
import android.widget.TextView;

import io.selvedex.sdk.R;
import io.selvedex.sdk.StubServer;
import io.selvedex.sdk.domain.ApiEndpoints;

import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import static org.robolectric.Shadows.shadowOf;

/** End to end: an app starts the SDK, which fetches and shows in-app campaigns. */
@RunWith(RobolectricTestRunner.class)
public class SdkStartTest {
    @Test
    public void startsInitializesShowsCampaignOnTriggerAndStops() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        try (StubServer stub = new StubServer()) {
            stub.startSdk(context, "startappkey00000000001", "startsecret00000000002");
            // The endpoint constants point at the stub's port on the loopback address, so
            // everything the SDK sends lands in the stub's records.
            assertTrue(ApiEndpoints.EVENT_BATCH_PATH.startsWith("http://127.0.0.1:" + stub.port + "/"));
            StubServer.resume();

            List<JSONObject> opens = stub.await("/events", got -> !got.isEmpty());
            // The first post to /events carries the batch under body.evts and shared fields under
            // body.common; its first event is the session start, marked as a first open.
            JSONObject start = opens.get(0).getJSONObject("body").getJSONArray("evts").getJSONObject(0);
            assertEquals("start_session", start.getString("event_name"));
            assertEquals("string:first_open", start.getJSONObject("param").getString("abx:open_type"));
            assertEquals("startappkey00000000001", opens.get(0).getJSONObject("body").getJSONObject("common").getString("appkey"));
            assertTrue(CoreWrapper.isSdkInitialized());
            assertEquals("2.1.2.5", CoreWrapper.getSDKVersion());
            assertFalse(stub.await("/config/", got -> !got.isEmpty()).isEmpty());
            stub.await("/inappmessage/", got -> !got.isEmpty());

            CoreWrapper.event("purchase_clicked");
            Dialog modal = awaitDialog();
            assertEquals("Thanks for your purchase",
                    ((TextView) modal.findViewById(R.id.com_selvedex_inappmessage_modal_header_text)).getText().toString());
            modal.dismiss();

            CoreWrapper.stopController();
            CoreWrapper.event("cart_viewed");
            // After stopController no campaign may open, so awaitDialog runs out its polls and
            // returns the dismissed modal, which is still the latest dialog.
            assertEquals(modal, awaitDialog());
        }
    }

    /**
     * Polls up to 30 times, 100 ms apart (about 3 s), idling the main looper each round so posted
     * UI work runs, and stops as soon as a dialog other than the one seen at entry appears.
     */
    private static Dialog awaitDialog() throws InterruptedException {
        Dialog before = ShadowDialog.getLatestDialog();
        for (int i = 0; i < 30 && ShadowDialog.getLatestDialog() == before; i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return ShadowDialog.getLatestDialog();
    }
}
