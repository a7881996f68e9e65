/*
 * Builds the init-time user requests that replay a first session to the server. For an INITIALIZE
 * operation, buildInitializeEvent creates a new id and timestamp and stores them as the init
 * datetime and as the last first-open and open ids. It then wraps the common block from
 * CommonInfoBuilder and a first-session event from EventPayloadBuilder in a UserPayload.
 * buildPrevEvent rebuilds the same kind of request from those stored values. Both methods write
 * PREV_ID around the payload build, so the order of storage writes and builds matters.
 */
package io.selvedex.sdk.event.builder;

import android.content.Context;

import io.selvedex.sdk.component.AbxLog;
import io.selvedex.sdk.component.ComponentProvider;
import io.selvedex.sdk.component.ComponentException;
import io.selvedex.sdk.component.EmptySnapshotProvider;
import io.selvedex.sdk.domain.payload.ApiRequest;
import io.selvedex.sdk.domain.payload.DeviceIds;
import io.selvedex.sdk.domain.payload.Event;
import io.selvedex.sdk.domain.payload.EventPayload;
import io.selvedex.sdk.domain.payload.InitPayload;
import io.selvedex.sdk.domain.payload.UserPayload;
import io.selvedex.sdk.domain.payload.UserOp;
import io.selvedex.sdk.datasync.DataRegistry;
import io.selvedex.sdk.core.data.ConfigStore;
import io.selvedex.sdk.core.data.UserDataStore;
import io.selvedex.sdk.storage.SettingValue;
import io.selvedex.sdk.storage.StorageKey;
import io.selvedex.sdk.utils.CommonUtils;

import java.util.Arrays;

import org.json.JSONException;
import org.json.JSONObject;

public final class RestartEventBuilder {
    private DataRegistry storage;
    private ConfigStore component;
    private Context context;
    private String userId;
    private UserOp eventType;
    private UserDataStore sessionStore;

    /**
     * If a provider getter throws ComponentException, the error is logged and any field not yet
     * assigned stays null. userId and eventType are set in every case.
     */
    public RestartEventBuilder(ComponentProvider provider, String userId, UserOp eventType) {
        try {
            context = provider.getContext();
            component = provider.getConfigStore();
            sessionStore = provider.getUserDataStore();
            storage = provider.getDataRegistry();
        } catch (ComponentException e) {
            AbxLog.e("DeleteRestartModelProvider:: ComponentsCanNotCreateException!", true);
        }
        this.userId = userId;
        this.eventType = eventType;
    }

    public final ApiRequest buildInitializeEvent() {
        sessionStore.ensureInitialized();
        component.ensureLoaded();

        String adid = storage.getString(StorageKey.STRING_ADID, null);
        String gaid = storage.getString(StorageKey.STRING_GAID, null);
        String uuid = storage.getString(StorageKey.STRING_UUID, null);
        String idfa = storage.getString(StorageKey.STRING_IDFA, null);
        String idfv = storage.getString(StorageKey.STRING_IDFV, null);
        String wid = storage.getString(StorageKey.STRING_IGAW_ID, null);
        boolean adidOptOut = storage.getFlag(StorageKey.BOOLEAN_AD_ID_OPT_OUT);
        String deviceId = storage.getString(StorageKey.STRING_DEVICE_ID, null);
        String registrationId = storage.getString(StorageKey.STRING_REGISTRATION_ID, null);
        boolean isCustomPushEnabled = storage.getFlag(StorageKey.BOOLEAN_IS_PUSH_ENABLE);
        // The OS push flag is passed as false here. The live notification state appears only in
        // the common block built for INITIALIZE.
        DeviceIds deviceIds = new DeviceIds(adid, gaid, uuid, idfa, idfv, wid, adidOptOut, deviceId,  registrationId, isCustomPushEnabled, false);
        JSONObject requestBody = new JSONObject();
        String abxTime;
        String utc;
        // Any other operation, or a JSONException, falls through to the four-argument UserPayload
        // with no timestamp. Its body may then be empty or hold only the common block.
        if (eventType == UserOp.INITIALIZE) {
            try {
                abxTime = CommonUtils.getCurrentUTCInDBFormat();
                utc = CommonUtils.randomUUIDWithCurrentTime();
                // These three writes must come before the payload build, because
                // EventPayloadBuilder.build reads the first-open and open ids from storage. Here
                // both ids equal the new id utc.
                storage.putUnit(new SettingValue(StorageKey.STRING_INIT_RESTART_EVENT_DATETIME, abxTime, 5, this.getClass().getName(), true));
                storage.putUnit(new SettingValue(StorageKey.STRING_LAST_FIRSTOPEN_ID, utc, 5, this.getClass().getName(), true));
                storage.putUnit(new SettingValue(StorageKey.STRING_LAST_OPEN_ID, utc, 5, this.getClass().getName(), true));

                Event firstSessionInfo = new Event(utc, null, "abx", "", null, abxTime);
                InitPayload commonInfo = (InitPayload) new CommonInfoBuilder(storage, context, component).buildCommonData();
                EventPayloadBuilder eventPayloadBuilder = new EventPayloadBuilder(new EmptySnapshotProvider(), storage);
                eventPayloadBuilder.sessionInfo = firstSessionInfo;
                EventPayload firstSession = (EventPayload) eventPayloadBuilder.build();

                requestBody.put("common", commonInfo.toJson());
                requestBody.put("evt", firstSession.toJson());

                // Written only after build, so the event just built does not see its own id as the
                // stored previous id; later events will.
                storage.putUnit(new SettingValue(StorageKey.STRING_PREV_ID, utc, 5, this.getClass().getName(), true));
                return new UserPayload(deviceIds, userId, eventType, abxTime, requestBody);
            } catch (JSONException e) {
                AbxLog.e(Arrays.toString(e.getStackTrace()), true);
            }
        }
        return new UserPayload(deviceIds, userId, eventType, requestBody);
    }

    /**
     * Reads the init datetime and the last open id that buildInitializeEvent stores. If none were
     * stored, both are null, and the event and the returned payload carry null for them.
     */
    public final ApiRequest buildPrevEvent() {
        sessionStore.ensureInitialized();
        component.ensureLoaded();

        String adid = storage.getString(StorageKey.STRING_ADID, null);
        String gaid = storage.getString(StorageKey.STRING_GAID, null);
        String uuid = storage.getString(StorageKey.STRING_UUID, null);
        String idfa = storage.getString(StorageKey.STRING_IDFA, null);
        String idfv = storage.getString(StorageKey.STRING_IDFV, null);
        String wid = storage.getString(StorageKey.STRING_IGAW_ID, null);
        boolean adidOptOut = storage.getFlag(StorageKey.BOOLEAN_AD_ID_OPT_OUT);
        String deviceId = storage.getString(StorageKey.STRING_DEVICE_ID, null);
        String registrationId = storage.getString(StorageKey.STRING_REGISTRATION_ID, null);
        boolean isCustomPushEnabled = storage.getFlag(StorageKey.BOOLEAN_IS_PUSH_ENABLE);
        DeviceIds deviceIds = new DeviceIds(adid, gaid, uuid, idfa, idfv, wid, adidOptOut, deviceId,  registrationId, isCustomPushEnabled, false);

        String serverTimestamp = storage.getString(StorageKey.STRING_INIT_RESTART_EVENT_DATETIME, null);
        String serverCreatePrevEventTimestamp = storage.getString(StorageKey.STRING_LAST_OPEN_ID, null);
        // Clearing PREV_ID first means the payload's prev id cannot come from storage; it is null
        // unless the Event itself carries one. After a successful build, PREV_ID is set to the
        // open id.
        storage.putUnit(new SettingValue(StorageKey.STRING_PREV_ID, null, 5, this.getClass().getName(), true));

        JSONObject requestBody = new JSONObject();
        try {
            Event firstSessionInfo = new Event(serverCreatePrevEventTimestamp, null, "abx", "", null, serverTimestamp);
            InitPayload commonInfo = (InitPayload) new CommonInfoBuilder(storage, context, component).buildCommonData();
            EventPayloadBuilder eventPayloadBuilder = new EventPayloadBuilder(new EmptySnapshotProvider(), storage);
            eventPayloadBuilder.sessionInfo = firstSessionInfo;
            EventPayload firstSession = (EventPayload) eventPayloadBuilder.build();
            requestBody.put("common", commonInfo.toJson());
            requestBody.put("evt", firstSession.toJson());
            storage.putUnit(new SettingValue(StorageKey.STRING_PREV_ID, serverCreatePrevEventTimestamp, 5, this.getClass().getName(), true));
        } catch (JSONException e) {
            // On a JSONException, PREV_ID stays cleared and the payload is still returned with
            // whatever the body holds.
            AbxLog.e(Arrays.toString(e.getStackTrace()), true);
        }
        // Unlike buildInitializeEvent, this method uses the timestamped constructor for every
        // eventType.
        return new UserPayload(deviceIds, userId, eventType, serverTimestamp, requestBody);
    }

}
