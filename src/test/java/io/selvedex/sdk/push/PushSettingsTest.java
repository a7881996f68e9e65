package io.selvedex.sdk.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import io.selvedex.sdk.StubServer;
import io.selvedex.sdk.configuration.CoreWrapper;
import io.selvedex.sdk.configuration.SdkController;
import io.selvedex.sdk.storage.SettingValue;
import io.selvedex.sdk.storage.StorageKey;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Push settings, duplicate notifications and push opens, through CoreWrapper as an app calls it. */
@RunWith(RobolectricTestRunner.class)
public class PushSettingsTest {
    private static StubServer stub;

    @BeforeClass
    public static void startStub() throws Exception {
        stub = new StubServer();
    }

    @AfterClass
    public static void stopStub() {
        stub.close();
    }

    /** The first event of that name the stub received. */
    private static JSONObject event(String name) throws Exception {
        List<JSONObject> found = StubServer.events(stub.received("/events"), name);
        if (found.isEmpty()) {
            throw new AssertionError(name + " not received: " + stub.eventNames());
        }
        return found.get(0);
    }

    @Test
    public void settingsStoredWithSetPushEventsDuplicatesKnownAndPushOpensSent() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        List<Object> osPushStates = new ArrayList<>();
        CoreWrapper.addObserverToOsPushEnableObservable(osPushStates::add);
        stub.startSdk(context, "pushappkey000000000001", "pushsecret000000000002");
        assertNotNull("the push store is made at start", abx.push.PushEventStore.getInstance(null));
        // As an earlier run left it: first_open went out then, so this resume is not a first open.
        SdkController.getInstance().getConfigStore().putUnit(
                new SettingValue(StorageKey.STRING_LAST_FIRSTOPEN_ID, "earlier-run", 5, "test", true));

        // A push opened before the session starts is kept and sent as the open of the next session.
        CoreWrapper.pushEventTracking(new JSONObject().put("campaign", "spring"));
        StubServer.resume();

        CoreWrapper.setRegistrationID("reg-1");
        CoreWrapper.updatePushEnable(true);
        CoreWrapper.updateOsPushEnable(false);
        CoreWrapper.setNotificationChannel("News", "News channel", 4, false);
        CoreWrapper.setNotificationOption(1, 0);
        CoreWrapper.setPushIconStyle("small", "large", 0xff00ff00);
        CoreWrapper.setStackingNotificationOption(true, false, "big title", "big summary", "title", "text");
        CoreWrapper.setStopPopUpFlag(true);
        StubServer.drain();
        assertEquals("reg-1", CoreWrapper.getRegistrationID());
        assertTrue(CoreWrapper.getPushEnable());
        assertFalse(CoreWrapper.getOsPushEnable());
        assertEquals("News", CoreWrapper.getNotificationChannelName());
        assertEquals("News channel", CoreWrapper.getNotificationChannelDescription());
        assertEquals(4, CoreWrapper.getImportance());
        assertEquals(0, CoreWrapper.getNotificationChannelVibrate());
        assertEquals(1, CoreWrapper.getPriority());
        assertEquals(0, CoreWrapper.getVisibility());
        assertEquals("small", CoreWrapper.getSmallIconName());
        assertEquals("large", CoreWrapper.getLargeiconName());
        assertEquals(0xff00ff00, CoreWrapper.getARGB());
        assertTrue(CoreWrapper.getUseStacking());
        assertFalse(CoreWrapper.getUseTitleforStacking());
        assertEquals("big title", CoreWrapper.getStackingBigContentTitle());
        assertEquals("big summary", CoreWrapper.getStackingBigContentSummaryText());
        assertEquals("title", CoreWrapper.getStackingContentTitle());
        assertEquals("text", CoreWrapper.getStackingContentText());
        assertTrue(CoreWrapper.getStopPopUpFlag());

        // A notification id seen before is a duplicate; 0 never is.
        assertFalse(CoreWrapper.checkDuplicatedNotification(42));
        assertFalse(CoreWrapper.checkDuplicatedNotification(0));
        StubServer.drain();
        assertTrue(CoreWrapper.checkDuplicatedNotification(42));
        assertFalse(CoreWrapper.checkDuplicatedNotification(0));
        assertFalse(CoreWrapper.checkDuplicatedNotification(43));

        // During a session a push open is recorded at once; the upload timer sends it with the rest.
        CoreWrapper.pushEventTracking(new JSONObject().put("campaign", "summer"));
        CoreWrapper.setTimeInterval(300);
        stub.await("/events", got -> got.toString().contains("\"open_push\""));

        List<String> names = stub.eventNames();
        assertEquals(names.toString(), 3, names.stream().filter("set_push"::equals).count());
        JSONObject open = event("start_session").getJSONObject("param");
        assertEquals("string:push_open", open.getString("abx:open_type"));
        assertEquals("string:spring", open.getString("campaign"));
        assertEquals("string:summer", event("open_push").getJSONObject("param").getString("campaign"));
        List<JSONObject> posts = stub.received("/events");
        JSONObject identity = posts.get(posts.size() - 1).getJSONObject("body").getJSONObject("common").getJSONObject("identity");
        assertEquals("reg-1", identity.getString("registration_id"));
        // Building the common info reports the OS notification state to the observer.
        assertTrue(osPushStates.toString(), osPushStates.contains(Boolean.TRUE));
    }
}
