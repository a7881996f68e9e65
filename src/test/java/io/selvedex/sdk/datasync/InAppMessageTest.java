/*
 * Exercises the in-app campaign manager without the network: a canned back-end answer is handed to
 * the callback that stores campaigns, then trigger events are fired and the dialogs that open are
 * inspected and clicked. Work runs on the manager's executor and then on the main looper, so every
 * step is followed by drain before any check. The second test queries the repository directly to
 * check frequency caps, orientation and start time without any UI.
 */
package io.selvedex.sdk.datasync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.database.DatabaseUtils;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import io.selvedex.sdk.R;
import io.selvedex.sdk.component.ComponentContainer;
import io.selvedex.sdk.configuration.CoreWrapper;
import io.selvedex.sdk.core.AppState;
import io.selvedex.sdk.storage.SettingValue;
import io.selvedex.sdk.storage.StorageKey;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class InAppMessageTest {
    private InAppMessageManager manager;

    @Before
    public void setUp() throws Exception {
        // The showing flag sits in a process-wide singleton, so it is cleared before every test
        // instead of carrying over from the one before.
        AppState.getInstance().inAppMessageShowing.set(false);
        ComponentContainer component = new ComponentContainer();
        component.setContext(RuntimeEnvironment.getApplication());
        manager = new InAppMessageManager(component);
        // Turns the in-app message feature on in the manager's own preferences.
        manager.preferences.putUnit(new SettingValue(StorageKey.LONG_S3_CONFIG_IN_APP_MESSAGE_ACTIVE, 1L, 5, "test", true));
    }

    /** The stub back end's campaigns (a modal and a sticky banner) as it answers them, plus a
     *  full-screen campaign and one that starts in the future. */
    private static String response() throws Exception {
        // The path is read relative to the working directory the tests run in.
        JSONObject answer = new JSONObject(new String(Files.readAllBytes(Paths.get("stubs/backend/data/campaigns.json"))));
        JSONObject data = answer.getJSONObject("data").put("status", "changed").put("checksum", "c1");
        JSONArray campaigns = data.getJSONArray("in_app_messages");
        // Copying through toString gives an independent object, so edits to the full-screen
        // campaign leave the stub's first campaign unchanged.
        JSONObject full = new JSONObject(campaigns.getJSONObject(0).toString())
            .put("campaign_id", "full-1").put("type", "full_screen").put("layout", "image_and_text");
        full.getJSONArray("triggers").getJSONObject(0).put("evt", "level_up");
        full.getJSONObject("contents").getJSONObject("text").put("title", "Level up");
        full.getJSONObject("contents").getJSONArray("buttons").getJSONObject(0)
            .getJSONObject("click_action").put("action_type", "dont_show_me_today_and_close");
        // A start far in the future keeps later-1 from ever being eligible, and its own trigger
        // event keeps other lookups from hitting it.
        JSONObject later = new JSONObject(full.toString()).put("campaign_id", "later-1").put("start_datetime", "2098-01-01T00:00:00");
        later.getJSONArray("triggers").getJSONObject(0).put("evt", "later_evt");
        campaigns.put(full).put(later);
        return answer.toString();
    }

    private void drain() throws Exception {
        // The no-op is queued behind the work already submitted, so get() returns once that work
        // is done; idling the main looper then runs the UI work it posted.
        manager.executor.submit(() -> { }).get();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Fires the trigger and returns the dialog it opened, or null. */
    private Dialog trigger(String event) throws Exception {
        Dialog before = ShadowDialog.getLatestDialog();
        manager.showInAppMessage(event);
        drain();
        Dialog latest = ShadowDialog.getLatestDialog();
        // Compares by identity, so a trigger that opens nothing yields null even when an earlier
        // dialog is still the latest.
        return latest == before ? null : latest;
    }

    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    private static void tap(View view) {
        long t = SystemClock.uptimeMillis();
        // A down followed by an up at the same point, with no delay between them, forms a tap.
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 10, 10, 0));
    }

    @Test
    public void campaignsAreStoredShownOnTheirTriggersAndClicksActAndReachTheObserver() throws Exception {
        List<Map<String, Object>> clicks = new ArrayList<>();
        CoreWrapper.addObserverToInAppMessageClickPostingObservable(value -> clicks.add((Map<String, Object>) value));
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

        new InAppMessageCallback(manager).onSuccess(response(), 200);
        manager.onActivityResumed(activity);
        drain();
        // The two stub campaigns plus the full-screen and later copies give four campaign rows and
        // four trigger rows.
        assertEquals(4, DatabaseUtils.queryNumEntries(manager.repository.dbHelper.getReadableDatabase(), "InAppMessage"));
        assertEquals(4, DatabaseUtils.queryNumEntries(manager.repository.dbHelper.getReadableDatabase(), "Triggers"));
        assertNull(trigger("unknown_event"));

        // Modal: its text, then its close button acts and reaches the observer.
        Dialog modal = trigger("purchase_clicked");
        assertEquals("Thanks for your purchase", text(modal, R.id.com_selvedex_inappmessage_modal_header_text));
        modal.findViewById(R.id.com_selvedex_inappmessage_modal_button_single).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(modal.isShowing());
        // The click list fills in click order, so index 0 is the modal, 1 the banner and 2 the
        // full-screen campaign.
        assertEquals("stub-modal-1-ok", clicks.get(0).get("actionId"));
        assertEquals(true, clicks.get(0).get("isClosed"));
        // per_session 1: not again in this session.
        assertNull(trigger("purchase_clicked"));

        // Sticky banner: its text; a tap opens the deeplink, closes and reaches the observer.
        Dialog banner = trigger("cart_viewed");
        assertEquals("Free shipping on carts over 30 today", text(banner, R.id.com_selvedex_inappmessage_slideup_textview));
        // The banner reacts to a touch on its whole window, not on a button.
        tap(banner.getWindow().getDecorView());
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(banner.isShowing());
        // The deeplink is started from the resumed activity that the manager received in
        // onActivityResumed.
        assertEquals("stubapp://cart", shadowOf(activity).getNextStartedActivity().getDataString());
        assertEquals("stub-banner-1-tap", clicks.get(1).get("actionId"));

        // Full screen: its text; the don't-show-today button closes it and hides it for the day,
        // even after a new session resets the per-session caps (which shows the modal again).
        Dialog full = trigger("level_up");
        assertEquals("Level up", text(full, R.id.com_selvedex_inappmessage_title));
        full.findViewById(R.id.com_selvedex_inappmessage_fullscreen_button_single).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(full.isShowing());
        assertEquals("dont_show_me_today_and_close", clicks.get(2).get("actionType"));
        // Resetting the frequency caps starts a new session for per-session counting, so the modal
        // shows again while the day-long hide on level_up still holds.
        manager.scheduleFrequencyReset();
        drain();
        assertNull(trigger("level_up"));
        assertNotNull(trigger("purchase_clicked"));
    }

    @Test
    public void lookupKeepsToFrequencyCapsAndTimeWindow() throws Exception {
        manager.repository.insertApiResponse2Table(response());
        // The banner is portrait-only; its cap is two a period (a month); the modal's one a session;
        // "later-1" has not started.
        assertNull(manager.repository.getInAppMessage("cart_viewed", false));
        // Each successful lookup counts as a showing: the first two banner lookups succeed and the
        // third is refused by the two-per-period cap.
        assertEquals("sticky_banner", manager.repository.getInAppMessage("cart_viewed", true).messageType);
        assertNotNull(manager.repository.getInAppMessage("cart_viewed", true));
        assertNull(manager.repository.getInAppMessage("cart_viewed", true));
        assertEquals("modal", manager.repository.getInAppMessage("purchase_clicked", true).messageType);
        // The modal is capped at one a session, so the second lookup finds nothing.
        assertNull(manager.repository.getInAppMessage("purchase_clicked", true));
        assertNull(manager.repository.getInAppMessage("later_evt", true));
    }
}
