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

import java.io.InputStream;
import java.net.URL;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Posts push notifications to the NotificationManager, in the channel whose name, description and
 * importance CoreWrapper.setNotificationChannel stores. The notification id is the event id.
 */
public final class c_2 {

    /**
     * The channel id CommonInfoBuilder looks up when it reports whether notifications are enabled.
     */
    public static final String CHANNEL_ID = AdBrixRm.class.getPackage().getName() + ".pushservice";

    private c_2() {
    }

    /**
     * Posts the push event stored under eventId in the default PushEventStore; nothing when there
     * is none.
     */
    public static void a(Context context, int eventId) {
        PushEventStore store = PushEventStore.getInstance(null);
        if (store == null) {
            AbxLog.w("PushEventStore is not created", true);
            return;
        }
        try {
            JSONArray events = store.getAllEvents();
            for (int i = 0; i < events.length(); i++) {
                JSONObject event = events.getJSONObject(i);
                if (event.getInt("eventId") == eventId) {
                    post(context, eventId, builder(context).setContentTitle(event.optString("title"))
                            .setContentText(event.optString("content", null)));
                    return;
                }
            }
        } catch (JSONException e) {
            AbxLog.e("showNotification failed: " + e.getMessage(), true);
        }
    }

    public static void a(Context context, AdBrixRm.BigPicturePushProperties properties, boolean urlImg) {
        Notification.BigPictureStyle style = new Notification.BigPictureStyle()
                .bigPicture(image(properties.bigPicture, urlImg)).setSummaryText(properties.summaryText);
        post(context, properties.eventId, builder(context).setContentTitle(properties.title)
                .setContentText(properties.contentText).setStyle(style));
    }

    public static void a(Context context, AdBrixRm.BigTextPushProperties properties, boolean urlImg) {
        Notification.BigTextStyle style = new Notification.BigTextStyle()
                .bigText(properties.bigText).setSummaryText(properties.summaryText);
        post(context, properties.eventId, builder(context).setContentTitle(properties.title)
                .setContentText(properties.contentText).setLargeIcon(image(properties.largeIcon, urlImg))
                .setStyle(style));
    }

    private static Notification.Builder builder(Context context) {
        Notification.Builder builder;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String name = CoreWrapper.getNotificationChannelName();
            int importance = CoreWrapper.getImportance();
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID, name != null ? name : "Push",
                    importance > 0 ? importance : NotificationManager.IMPORTANCE_DEFAULT);
            channel.setDescription(CoreWrapper.getNotificationChannelDescription());
            manager(context).createNotificationChannel(channel);
            builder = new Notification.Builder(context, CHANNEL_ID);
        } else {
            builder = new Notification.Builder(context);
        }
        int icon = context.getApplicationInfo().icon;
        return builder.setSmallIcon(icon != 0 ? icon : android.R.drawable.ic_dialog_info).setAutoCancel(true);
    }

    private static void post(Context context, int id, Notification.Builder builder) {
        manager(context).notify(id, builder.build());
    }

    private static NotificationManager manager(Context context) {
        return (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /**
     * A URL is read from the network, so call from a background thread; a failed read gives null.
     */
    private static Bitmap image(String source, boolean url) {
        if (source == null) {
            return null;
        }
        if (!url) {
            return BitmapFactory.decodeFile(source);
        }
        try (InputStream in = new URL(source).openStream()) {
            return BitmapFactory.decodeStream(in);
        } catch (Exception e) {
            AbxLog.w("push image not read: " + e.getMessage(), true);
            return null;
        }
    }
}
