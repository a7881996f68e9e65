/*
 * Stores push display settings through the public wrapper while the SDK runs against the stub.
 * Then, with the stub closed, it posts a local, a big-picture and a big-text notification through
 * PushController and checks that each carries those settings. The store of local push events is
 * rebuilt fresh so that showNotification finds the local notification's id 11. The second test
 * checks that touches reach the local and remote listeners set on the controller singleton.
 */
package io.selvedex.sdk.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import abx.push.PushController;
import abx.push.PushEventStore;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

import com.igaworks.v2.core.AdBrixRm;
import com.igaworks.v2.core.push.notification.PushNotificationHelper;

import io.selvedex.sdk.R;
import io.selvedex.sdk.StubServer;
import io.selvedex.sdk.configuration.CoreWrapper;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PushControllerTest {
    private final Context context = RuntimeEnvironment.getApplication();

    /** Each kind of notification is posted, in the style that the push settings stored. */
    @Test
    public void notificationOfEachKindPostedInTheStoredStyle() throws Exception {
        try (StubServer stub = new StubServer()) {
            stub.startSdk(context, "pushctlappkey000000001", "pushctlsecret000000002");
            StubServer.resume();
            // A drawable name, resolved to its resource id when posting, used here for both the
            // small and the large icon.
            String icon = "ic_com_selvedex_inappmessage_cancel_button_border";
            CoreWrapper.setPushIconStyle(icon, icon, 0xFF112233);
            // Priority 2 and public visibility are expected on every posted notification below.
            CoreWrapper.setNotificationOption(2, Notification.VISIBILITY_PUBLIC);
            // Importance 4 with the last flag true; the channel is later checked for vibration and
            // lights.
            CoreWrapper.setNotificationChannel("Promotions", "Promo pushes", 4, true);
            // Stacking on groups the notifications under the channel-id group and adds a summary
            // that carries these big and stack texts.
            CoreWrapper.setStackingNotificationOption(true, true, "big title", "big summary", "stack title", "stack text");
            // Lets the queued settings be stored before the stub closes.
            StubServer.drain();
        }
        // Clearing the cached instances makes createInstance build a new store instead of reusing
        // one from an earlier test.
        PushEventStore.INSTANCES.clear();
        PushEventStore.createInstance(context, null);
        // Inserts a local push under event id 11; showNotification looks it up by that id.
        PushEventStore.getInstance(null).insertEvent("Local title", "local text", 11, 0L, 0);
        PushController push = PushController.getInstance();

        push.showNotification(context, 11);
        AdBrixRm.BigPicturePushProperties picture = new AdBrixRm.BigPicturePushProperties();
        picture.eventId = 12;
        picture.title = "Picture title";
        // Each rich notification is posted under its eventId, 12 and 13.
        push.showBigPictureNotification(context, picture, false);
        AdBrixRm.BigTextPushProperties text = new AdBrixRm.BigTextPushProperties();
        text.eventId = 13;
        text.title = "Text title";
        text.bigText = "a long text";
        push.showBigTextNotification(context, text, false);

        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // The three notifications plus the group summary make four.
        assertEquals(4, shadowOf(manager).getAllNotifications().size());
        Notification local = shadowOf(manager).getNotification(11);
        assertEquals("Local title", local.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(PushNotificationHelper.CHANNEL_ID, local.getChannelId());
        assertEquals("Picture title", shadowOf(manager).getNotification(12).extras.getString(Notification.EXTRA_TITLE));
        assertEquals("a long text",
                shadowOf(manager).getNotification(13).extras.getCharSequence(Notification.EXTRA_BIG_TEXT).toString());
        // Ids 11 to 13 are the three posted kinds; the summary is found by its flag below.
        for (int id = 11; id <= 13; id++) {
            Notification posted = shadowOf(manager).getNotification(id);
            assertEquals(R.drawable.ic_com_selvedex_inappmessage_cancel_button_border, posted.getSmallIcon().getResId());
            assertNotNull(posted.getLargeIcon());
            assertEquals(0xFF112233, posted.color);
            assertEquals(2, posted.priority);
            assertEquals(Notification.VISIBILITY_PUBLIC, posted.visibility);
            assertEquals(PushNotificationHelper.CHANNEL_ID, posted.getGroup());
        }
        assertTrue(manager.getNotificationChannel(PushNotificationHelper.CHANNEL_ID).shouldVibrate());
        assertTrue(manager.getNotificationChannel(PushNotificationHelper.CHANNEL_ID).shouldShowLights());
        Notification summary = shadowOf(manager).getAllNotifications().stream()
                .filter(n -> (n.flags & Notification.FLAG_GROUP_SUMMARY) != 0).findFirst().get();
        assertEquals("stack title", summary.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("stack text", summary.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals("big title", summary.extras.getCharSequence(Notification.EXTRA_TITLE_BIG).toString());
        assertEquals("big summary", summary.extras.getCharSequence(Notification.EXTRA_SUMMARY_TEXT).toString());
    }

    @Test
    public void touchReachesItsListener() {
        List<String> touched = new ArrayList<>();
        PushController push = PushController.getInstance();
        push.setLocalPushListener(data -> touched.add("local:" + data));
        push.setRemotePushListener(data -> touched.add("remote:" + data));

        // Both calls run their listener before returning, so the list holds them in call order.
        push.notifyLocalPushTouched("a");
        push.notifyRemotePushTouched("b");

        assertEquals(List.of("local:a", "remote:b"), touched);
    }
}
