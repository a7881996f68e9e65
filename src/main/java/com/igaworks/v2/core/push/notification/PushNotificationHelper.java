/*
 * Every show method gets a Notification.Builder from builder. On Android O and later, builder
 * first creates the channel from the stored settings, and then it sets the icons, colour, group,
 * priority and visibility. post then notifies under the event id and, when stacking is on, posts
 * the one group summary again. showNotification takes its title and text from the stored push
 * events, while the two styled variants take them from the caller's property objects and may load
 * an image first.
 */
package com.igaworks.v2.core.push.notification;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;

import abx.push.PushEventStore;
import com.igaworks.v2.core.AdBrixRm;

import io.selvedex.sdk.component.AbxLog;
import io.selvedex.sdk.configuration.CoreWrapper;
import io.selvedex.sdk.utils.CommonUtils;

import java.io.InputStream;
import java.net.URL;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Posts push notifications to the NotificationManager, in the channel and the style that the push
 * settings in CoreWrapper store (channel, icons and colour, priority and visibility, stacking). The
 * notification id is the event id.
 */
public final class PushNotificationHelper {

    /**
     * The channel id CommonInfoBuilder looks up when it reports whether notifications are enabled.
     */
    public static final String CHANNEL_ID = AdBrixRm.class.getPackage().getName() + ".pushservice";

    /** The id of the group summary that stacking posts; the group key is the channel id. */
    private static final int SUMMARY_ID = CHANNEL_ID.hashCode();

    private PushNotificationHelper() {
    }

    /**
     * Posts the push event stored under eventId in the default PushEventStore; nothing when there
     * is none.
     */
    public static void showNotification(Context context, int eventId) {
        // Called with null instead of a context; a null result is logged as not created and ends
        // the call with nothing posted.
        PushEventStore store = PushEventStore.getInstance(null);
        if (store == null) {
            AbxLog.w("PushEventStore is not created", true);
            return;
        }
        try {
            // Scans every stored event in order and posts only the first one whose eventId
            // matches; getInt throws when an event has no numeric eventId, and that ends the scan
            // with only a log line.
            JSONArray events = store.getAllEvents();
            for (int i = 0; i < events.length(); i++) {
                JSONObject event = events.getJSONObject(i);
                if (event.getInt("eventId") == eventId) {
                    // A missing title becomes an empty string because optString gets no default
                    // there, while a missing content becomes null.
                    post(context, eventId, builder(context, null).setContentTitle(event.optString("title"))
                            .setContentText(event.optString("content", null)));
                    return;
                }
            }
        } catch (JSONException e) {
            AbxLog.e("showNotification failed: " + e.getMessage(), true);
        }
    }

    public static void showBigPictureNotification(Context context, AdBrixRm.BigPicturePushProperties properties, boolean urlImg) {
        // Here the image goes into the expanded picture, not the large icon, so the large icon
        // comes only from the settings' drawable.
        Notification.BigPictureStyle style = new Notification.BigPictureStyle()
                .bigPicture(image(properties.bigPicture, urlImg)).setSummaryText(properties.summaryText);
        post(context, properties.eventId, builder(context, null).setContentTitle(properties.title)
                .setContentText(properties.contentText).setStyle(style));
    }

    public static void showBigTextNotification(Context context, AdBrixRm.BigTextPushProperties properties, boolean urlImg) {
        Notification.BigTextStyle style = new Notification.BigTextStyle()
                .bigText(properties.bigText).setSummaryText(properties.summaryText);
        // Here the image becomes the large icon; when it can't be read and comes back null,
        // builder falls back to the drawable named in the settings.
        post(context, properties.eventId, builder(context, image(properties.largeIcon, urlImg))
                .setContentTitle(properties.title).setContentText(properties.contentText).setStyle(style));
    }

    /** The call's own large icon, when not null, comes before the one the settings name. */
    private static Notification.Builder builder(Context context, Bitmap largeIcon) {
        Notification.Builder builder;
        // Channels exist only from Android O on; the channel is created again on every build, and
        // because its id never changes this never adds a second channel.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String name = CoreWrapper.getNotificationChannelName();
            int importance = CoreWrapper.getImportance();
            // A missing name becomes "Push", and a stored importance of 0 or below becomes
            // IMPORTANCE_DEFAULT; for example, getImportance() returning 0 gives
            // IMPORTANCE_DEFAULT, while 4 is used as it is.
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID, name != null ? name : "Push",
                    importance > 0 ? importance : NotificationManager.IMPORTANCE_DEFAULT);
            channel.setDescription(CoreWrapper.getNotificationChannelDescription());
            // Vibration and lights are on only when the stored flag is exactly 1; any other value
            // turns them off.
            channel.enableVibration(CoreWrapper.getNotificationChannelVibrate() == 1);
            channel.enableLights(CoreWrapper.getNotificationChannelLight() == 1);
            manager(context).createNotificationChannel(channel);
            builder = new Notification.Builder(context, CHANNEL_ID);
        } else {
            builder = new Notification.Builder(context);
        }
        // The small icon falls back in steps: first the drawable named in the settings, then the
        // application's icon, and then the platform info icon if that is 0 as well.
        int icon = drawable(context, CoreWrapper.getSmallIconName());
        if (icon == 0) {
            icon = context.getApplicationInfo().icon;
        }
        int largeIconId = drawable(context, CoreWrapper.getLargeiconName());
        // The settings' large icon id is looked up even when the caller gave a bitmap, but it is
        // decoded only when none was given.
        if (largeIcon == null && largeIconId != 0) {
            largeIcon = BitmapFactory.decodeResource(context.getResources(), largeIconId);
        }
        // -1 means no accent colour; any other stored value is applied as the notification colour.
        if (CoreWrapper.getARGB() != -1) {
            builder.setColor(CoreWrapper.getARGB());
        }
        // With stacking on, every notification joins a group keyed by the channel id, which is the
        // same group the summary from post belongs to.
        if (CoreWrapper.getUseStacking()) {
            builder.setGroup(CHANNEL_ID);
        }
        // setPriority has effect only before Android O, where channel importance takes its place;
        // auto-cancel removes the notification once it is tapped.
        return builder.setSmallIcon(icon != 0 ? icon : android.R.drawable.ic_dialog_info).setAutoCancel(true)
                .setLargeIcon(largeIcon).setPriority(CoreWrapper.getPriority()).setVisibility(CoreWrapper.getVisibility());
    }

    /** The app's drawable of that name; 0 when there is none. */
    private static int drawable(Context context, String name) {
        // getIdentifier returns 0 for an unknown name, so a misspelled setting quietly falls back;
        // a null or empty name skips the lookup.
        return CommonUtils.isNullOrEmpty(name) ? 0 : context.getResources().getIdentifier(name, "drawable", context.getPackageName());
    }

    /** With stacking on, the group's summary is posted (again) after each notification. */
    private static void post(Context context, int id, Notification.Builder builder) {
        // The item is posted before the summary, so the group already has a child when the summary
        // appears.
        manager(context).notify(id, builder.build());
        if (CoreWrapper.getUseStacking()) {
            Notification.InboxStyle style = new Notification.InboxStyle()
                    .setBigContentTitle(CoreWrapper.getStackingBigContentTitle())
                    .setSummaryText(CoreWrapper.getStackingBigContentSummaryText());
            // The summary is built through builder too, so it shares the channel, icons, colour
            // and group; setGroupSummary makes it the group's header, and the fixed SUMMARY_ID
            // means each post replaces the last summary.
            manager(context).notify(SUMMARY_ID, builder(context, null).setGroupSummary(true)
                    .setContentTitle(CoreWrapper.getStackingContentTitle())
                    .setContentText(CoreWrapper.getStackingContentText()).setStyle(style).build());
        }
    }

    private static NotificationManager manager(Context context) {
        return (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /**
     * A URL is read from the network, so call from a background thread; a failed read gives null.
     */
    private static Bitmap image(String source, boolean url) {
        // A null source gives no image, so the picture or large icon is left unset.
        if (source == null) {
            return null;
        }
        if (!url) {
            // File paths are decoded directly; decodeFile returns null for a missing or unreadable
            // file and does not throw.
            return BitmapFactory.decodeFile(source);
        }
        // try-with-resources closes the stream after decoding; any exception, such as a malformed
        // URL or a network call on the main thread, is logged and gives null.
        try (InputStream in = new URL(source).openStream()) {
            return BitmapFactory.decodeStream(in);
        } catch (Exception e) {
            AbxLog.w("push image not read: " + e.getMessage(), true);
            return null;
        }
    }
}
