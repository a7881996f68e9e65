// Stand-in for Google Play services' advertising-id client, which no registry here serves and
// which needs Play services on the device. A run gives the device an ad id with setAdvertisingId;
// without one, getAdvertisingIdInfo fails as it does on a device without Play services.
package com.google.android.gms.ads.identifier;

import android.content.Context;

import java.io.IOException;

public final class AdvertisingIdClient {
    private static String advertisingId;
    private static boolean limitAdTracking;

    private AdvertisingIdClient() {
    }

    /** Sets the id this device reports; null takes it away. */
    public static void setAdvertisingId(String id, boolean limitAdTrackingEnabled) {
        advertisingId = id;
        limitAdTracking = limitAdTrackingEnabled;
    }

    public static Info getAdvertisingIdInfo(Context context) throws IOException {
        if (advertisingId == null) {
            throw new IOException("Google Play services not available");
        }
        return new Info(advertisingId, limitAdTracking);
    }

    public static final class Info {
        private final String id;
        private final boolean limitAdTrackingEnabled;

        Info(String id, boolean limitAdTrackingEnabled) {
            this.id = id;
            this.limitAdTrackingEnabled = limitAdTrackingEnabled;
        }

        public String getId() {
            return id;
        }

        public boolean isLimitAdTrackingEnabled() {
            return limitAdTrackingEnabled;
        }
    }
}
