/*
 * Holds only nested types: two callback interfaces that take a notification's intent data, and two
 * plain holders whose public fields PushNotificationHelper reads. The private constructor means no
 * instance can be made.
 */
package com.igaworks.v2.core;

/**
 * Types PushController uses: the push-touch listeners and the properties of big-picture and
 * big-text push notifications.
 */
public final class AdBrixRm {

    private AdBrixRm() {
    }

    public interface onTouchLocalPushListener {
        void onTouchLocalPush(String intentData);
    }

    public interface onTouchRemotePushListener {
        void onTouchRemotePush(String intentData);
    }

    /**
     * bigPicture is a URL or a file path, as the caller's urlImg flag says.
     */
    public static class BigPicturePushProperties {
        /**
         * eventId becomes the posted notification's id, so a later push with the same eventId
         * replaces the earlier one.
         */
        public int eventId;
        public String title;
        public String contentText;
        public String summaryText;
        public String bigPicture;
    }

    /**
     * largeIcon is a URL or a file path, as the caller's urlImg flag says.
     */
    public static class BigTextPushProperties {
        public int eventId;
        public String title;
        public String contentText;
        public String bigText;
        public String summaryText;
        public String largeIcon;
    }
}
