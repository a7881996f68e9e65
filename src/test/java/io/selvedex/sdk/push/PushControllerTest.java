package io.selvedex.sdk.push;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import abx.push.PushController;
import abx.push.PushEventStore;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

import com.igaworks.v2.core.AdBrixRm;
import com.igaworks.v2.core.push.notification.c_2;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PushControllerTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void notificationOfEachKindPosted() {
        PushEventStore.INSTANCES.clear();
        PushEventStore.createInstance(context, null);
        PushEventStore.getInstance(null).insertEvent("Local title", "local text", 11, 0L, 0);
        PushController push = PushController.getInstance();

        push.showNotification(context, 11);
        AdBrixRm.BigPicturePushProperties picture = new AdBrixRm.BigPicturePushProperties();
        picture.eventId = 12;
        picture.title = "Picture title";
        push.showBigPictureNotification(context, picture, false);
        AdBrixRm.BigTextPushProperties text = new AdBrixRm.BigTextPushProperties();
        text.eventId = 13;
        text.title = "Text title";
        text.bigText = "a long text";
        push.showBigTextNotification(context, text, false);

        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(3, shadowOf(manager).getAllNotifications().size());
        Notification local = shadowOf(manager).getNotification(11);
        assertEquals("Local title", local.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(c_2.CHANNEL_ID, local.getChannelId());
        assertEquals("Picture title", shadowOf(manager).getNotification(12).extras.getString(Notification.EXTRA_TITLE));
        assertEquals("a long text",
                shadowOf(manager).getNotification(13).extras.getCharSequence(Notification.EXTRA_BIG_TEXT).toString());
    }

    @Test
    public void touchReachesItsListener() {
        List<String> touched = new ArrayList<>();
        PushController push = PushController.getInstance();
        push.setLocalPushListener(data -> touched.add("local:" + data));
        push.setRemotePushListener(data -> touched.add("remote:" + data));

        push.notifyLocalPushTouched("a");
        push.notifyRemotePushTouched("b");

        assertEquals(List.of("local:a", "remote:b"), touched);
    }
}
