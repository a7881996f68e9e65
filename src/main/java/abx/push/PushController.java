/*
 * Front end for push notifications: display calls go to PushNotificationHelper, enable flags and
 * the registration id go to CoreWrapper, and touch events go to whichever listeners the app
 * registered. Shared state is the two listener fields and the pushInitialized flag on the instance
 * returned by getInstance. Setters for stored settings read the current value first and write only
 * when it differs, so repeating a value triggers no update call.
 */
package abx.push;

import android.content.Context;

import com.igaworks.v2.core.AdBrixRm;
import com.igaworks.v2.core.push.notification.PushNotificationHelper;

import io.selvedex.sdk.component.AbxLog;
import io.selvedex.sdk.configuration.CoreWrapper;

import java.util.Objects;

public class PushController {

    /**
     * Stays null until setLocalPushListener runs; local touches arriving before then are dropped.
     */
    private AdBrixRm.onTouchLocalPushListener localPushListener;
    /**
     * Public, so it can be replaced directly as well as through the setter; while it is null,
     * remote touches do nothing.
     */
    public AdBrixRm.onTouchRemotePushListener remotePushListener;
    /**
     * Set to true only by initialize; nothing here clears it.
     */
    public boolean pushInitialized = false;

    /**
     * Package-private, so callers outside abx.push go through getInstance.
     */
    PushController() {

    }

    public static PushController getInstance() {
        return PushControllerHolder.INSTANCE;
    }

    public void showNotification(Context context, int eventId) {
        PushNotificationHelper.showNotification(context, eventId);
    }

    public void showBigPictureNotification(Context context, AdBrixRm.BigPicturePushProperties properties, boolean urlImg){
        PushNotificationHelper.showBigPictureNotification(context, properties, urlImg);
    }

    public void showBigTextNotification(Context context, AdBrixRm.BigTextPushProperties properties, boolean urlImg){
        PushNotificationHelper.showBigTextNotification(context, properties, urlImg);
    }

    public void setLocalPushListener(AdBrixRm.onTouchLocalPushListener localPushListener) {
        this.localPushListener = localPushListener;
    }

    public void setRemotePushListener(AdBrixRm.onTouchRemotePushListener remotePushListener) {
        this.remotePushListener = remotePushListener;
    }

    /**
     * Objects.equals treats two nulls as equal, so clearing an already-null id writes nothing.
     */
    public void setRegistrationId(String registrationId) {
        if (Objects.equals(CoreWrapper.getRegistrationID(), registrationId)) {
            return;
        }

        CoreWrapper.setRegistrationID(registrationId);
    }

    public void setOsPushEnable(boolean osPushEnable) {
        if (CoreWrapper.getOsPushEnable() == osPushEnable) {
            return;
        }

        CoreWrapper.updateOsPushEnable(osPushEnable);
    }

    public boolean isDuplicatedNotification(int notificationId) {
        return CoreWrapper.checkDuplicatedNotification(notificationId);
    }

    /**
     * Only sets the flag and logs; no stored setting is read or changed here.
     */
    public void initialize() {
        pushInitialized = true;

        AbxLog.d("PushController : pushEnable & osPushEnable are initialized!", true);
    }

    public void notifyLocalPushTouched(String intentData) {
        if (localPushListener != null) {
            localPushListener.onTouchLocalPush(intentData);
        }
    }

    public void setPushEnable(boolean pushEnable) {
        if (CoreWrapper.getPushEnable() == pushEnable) {
            return;
        }

        CoreWrapper.updatePushEnable(pushEnable);
    }

    public void notifyRemotePushTouched(String intentData) {
        if (remotePushListener != null) {
            remotePushListener.onTouchRemotePush(intentData);
        }
    }

    public boolean isPushEnable() {
        return CoreWrapper.getPushEnable();
    }

    public boolean isOsPushEnable() {
        return CoreWrapper.getOsPushEnable();
    }

}
