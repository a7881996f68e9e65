/*
 * Connects an SDK's public lifecycle and data calls to event queueing, in-app message display, and
 * server requests for restart, deletion, app config and GDPR erasure. Logged events become
 * payloads built from the user property store. They are dropped if AppConfigManager blocks them,
 * otherwise queued on the EventQueue, and their id is recorded in the shared DataRegistry. In-app
 * message work runs on one single-thread executor, so activity tracking, message display, the
 * frequency reset and the fetch request run one at a time in submission order. deleteSdkData drops
 * the repository's tables and shuts both executors down; retryRestart rebuilds them after a
 * successful restart.
 */
package io.selvedex.sdk.datasync;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;

import io.selvedex.sdk.core.AppConfigManager;
import io.selvedex.sdk.core.AppState;
import io.selvedex.sdk.core.data.ConfigStore;
import io.selvedex.sdk.component.AbxLog;
import io.selvedex.sdk.component.ComponentException;
import io.selvedex.sdk.component.ComponentProvider;
import io.selvedex.sdk.component.EventQueue;
import io.selvedex.sdk.component.PingScheduler;
import io.selvedex.sdk.component.ResultListener;
import io.selvedex.sdk.component.UserPropertyStore;
import io.selvedex.sdk.component.SafeCall;
import io.selvedex.sdk.domain.ActivityTracker;
import io.selvedex.sdk.domain.ApiEndpoints;
import io.selvedex.sdk.domain.payload.ApiRequest;
import io.selvedex.sdk.domain.payload.EventPayload;
import io.selvedex.sdk.domain.payload.Event;
import io.selvedex.sdk.domain.payload.PropertyUpdates;
import io.selvedex.sdk.domain.payload.InAppMessageRequest;
import io.selvedex.sdk.domain.payload.ResultCode;
import io.selvedex.sdk.domain.payload.UserOp;
import io.selvedex.sdk.event.builder.CommonInfoBuilder;
import io.selvedex.sdk.event.builder.ComponentHolder;
import io.selvedex.sdk.event.builder.ErasureRequestBuilder;
import io.selvedex.sdk.event.builder.EventPayloadBuilder;
import io.selvedex.sdk.event.builder.RestartEventBuilder;
import io.selvedex.sdk.inappmessage.ActivityDialog;
import io.selvedex.sdk.inappmessage.InAppMessage;
import io.selvedex.sdk.inappmessage.InAppMessageDao;
import io.selvedex.sdk.inappmessage.InAppMessageDisplay;
import io.selvedex.sdk.inappmessage.InAppMessageModule;
import io.selvedex.sdk.network.ApiConnectionManager;
import io.selvedex.sdk.network.HttpRequest;
import io.selvedex.sdk.network.RequestMethod;
import io.selvedex.sdk.storage.SettingValue;
import io.selvedex.sdk.storage.StorageKey;
import io.selvedex.sdk.utils.EnvironmentUtils;

import java.util.Arrays;
import java.util.HashMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONException;

/**
 * Holds the provider's stores, the in-app message repository and the executor. The currently
 * resumed activity and the dialog being shown are kept as mutable fields.
 */
public final class InAppMessageManager implements ActivityTracker {

    /**
     * Source of the user property store, event queue and context. These are fetched lazily through
     * SafeCall, so a missing component skips the dependent step.
     */
    private ComponentProvider component;
    private Context context;
    private ConfigStore configProvider;

    /**
     * DAO over the in-app message SQLite tables. Its own executor and dbHelper are also used
     * directly by this class.
     */
    InAppMessageDao repository;
    private InAppMessageModule factories;
    /**
     * Single-thread executor: resume, pause, display, frequency-reset and fetch tasks run strictly
     * in the order they were submitted.
     */
    ExecutorService executor;

    /**
     * Shared settings registry that is read and written by almost every method and persisted
     * through save().
     */
    DataRegistry preferences;
    /**
     * Replaced on every startNetworkMonitoring call after the previous one is cancelled.
     */
    PingScheduler networkMonitor;

    /**
     * Kept so it can be unregistered in startNetworkMonitoring and retryDelete.
     */
    private ConnectivityManager.NetworkCallback networkCallback;
    private ConnectivityManager connectivityManager;

    /**
     * Set by the display handler through setCurrentView, so dismissCurrentView can close the
     * dialog later.
     */
    private ActivityDialog currentView;
    /**
     * Written by executor tasks from onActivityResumed and onActivityPaused, and cleared by
     * deleteSdkData.
     */
    private Activity activity;

    /**
     * If the provider throws ComponentException, every field after the failing call stays null;
     * the executor null checks elsewhere then skip executor work.
     */
    public InAppMessageManager(ComponentProvider component) {
    	this.component = component;

        try {
	        preferences = component.getDataRegistry();
	        context = component.getContext();
	        // Needs context and preferences, so it must come after those two assignments.
	        repository = new InAppMessageDao(context, preferences);
	        executor = Executors.newSingleThreadExecutor();
	        // Handler module built over the repository; its three handlers are chosen by message
	        // type in displayInAppMessage.
	        factories = new InAppMessageModule(repository);
	        configProvider = component.getConfigStore();
        } catch (ComponentException e) {
        }
    }

    private void setCurrentView(ActivityDialog activityDialog) {
        currentView = activityDialog;
    }

    /**
     * Runs on the executor thread, so the in-app message fetch does not block the caller.
     */
    private static void executeRequest(ApiConnectionManager inAppMessageApiConnection, HttpRequest inAppMessageHttpRequest) {
        inAppMessageApiConnection.handleResponse(inAppMessageHttpRequest);
    }

    private static void dispatchEvent(EventPayload eventPayload, EventQueue eventQueue) {
        //Save event payload to worker queue
        eventQueue.add(eventPayload);
    }

    // session_end 이벤트가 백그라운드에서 발생했을 때 eventQueue의 flush()를 호출함
    private void handleSessionEnd(Event event, Context context) {
        // All three must hold: the app is not in the foreground, the SDK is not fully stopped, and
        // the name is exactly "end_session". For example, an end_session logged while still in the
        // foreground does not flush.
        boolean sessionEndInBackground = !EnvironmentUtils.isAppInForeground(context) && !AppState.getInstance().allStopped.get() && event.eventName.equals("end_session");
        if (sessionEndInBackground) {
            stopSession();
        }
    }

    // 이벤트 로그를 1개씩 처리
    private void processEvent(Event event, AtomicReference<EventPayload> eventPayload, UserPropertyStore store) {
        // The payload is handed back through the AtomicReference because the lambda in logEvent
        // cannot assign a local variable.
        EventPayloadBuilder eventPayloadBuilder = new EventPayloadBuilder(store, preferences);
        eventPayloadBuilder.sessionInfo = event;
        EventPayload payload = (EventPayload) eventPayloadBuilder.build();
        eventPayload.getAndSet(payload);
    }

    // upload config 정보와 비교한 결과를 result에 담음
    private static void evaluateCondition(AtomicBoolean result, PropertyUpdates updates, UserPropertyStore uploadConfig) {
        // The AtomicBoolean carries the result out of the lambda; it stays false when no store is
        // available.
        result.getAndSet(uploadConfig.applyChanges(updates));
    }

    private void displayInAppMessage(String eventName) {

        // Checked again on the executor thread, because a pause task queued after the show request
        // may already have cleared the activity.
        if (activity == null || activity.isFinishing()) {
            AbxLog.d("InAppMessage:: Can't use current activity!",true);
            return;
        }

        // The global flag allows only one in-app message on screen at a time.
        if (AppState.getInstance().inAppMessageShowing.get()) {
            AbxLog.d("InAppMessage already shown",true);
            return;
        }

        try {
            // Portrait picks the portrait variant; landscape or an undefined orientation both pass
            // false.
            int orientation = activity.getResources().getConfiguration().orientation;
            InAppMessage inAppMessage = repository.getInAppMessage(eventName, orientation == Configuration.ORIENTATION_PORTRAIT);

            // When the repository finds no message for this event, nothing is shown.
            if (inAppMessage != null) {
                InAppMessageDisplay factory;
                // The message type string chooses one of three handlers; any other value is
                // logged.
                switch (inAppMessage.messageType) {
                    case "full_screen":
                        factory = factories.fullScreenHandler;
                        break;
                    case "modal":
                        factory = factories.modalHandler;
                        break;
                    case "sticky_banner":
                        factory = factories.stickyBannerHandler;
                        break;
                    default:
                        AbxLog.w("Invalid in app message type. Cannot get factory.", true);
                        factory = null;
                        break;
                }
                // The setCurrentView callback lets the handler record the shown dialog so
                // dismissCurrentView can close it.
                factory.show(activity, inAppMessage, this::setCurrentView);
            }
        } catch (NullPointerException e) {
            AbxLog.e("triggerInAppMessage: nullpointerException"+Arrays.toString(e.getStackTrace()), true);
        }
    }

    private void clearActivity(Activity pausedActivity) {

        // The identity check keeps a late pause of an activity that is no longer current from
        // clearing the newer one.
        if (activity == pausedActivity) {
            this.activity = null;
        }
    }

    private void setActivity(Activity resumedActivity) {
        this.activity = resumedActivity;
    }

    private void resetFrequencyCapPerSession() {
        // Runs on the executor thread, which keeps it off the caller's thread.
        SQLiteDatabase db = repository.dbHelper.getWritableDatabase();

        ContentValues values = new ContentValues();
        values.put("CurrentFrequencyCapPerSession", 0);

            // With a null where clause, every CurrentFrequency row has its per-session count set
            // to 0, starting each campaign's session cap afresh.
            int updatedRows = db.update("CurrentFrequency", values,null,null);

            AbxLog.d( (updatedRows == -1 ?
                    "resetFrequencyCapPerSessionQuery: resetFrequencyCapPerSession Fail!"
                    : "resetFrequencyCapPerSessionQuery: resetFrequencyCapPerSession SUCCESS"), true);
    }

    @Override
    public final Boolean checkCondition(PropertyUpdates updates) {

        // upload config 정보와 맞는지 체크
        AtomicBoolean result = new AtomicBoolean(false);
        // If getUserPropertyStore fails, safeGet yields nothing and the method returns false.
        SafeCall.safeGet(component::getUserPropertyStore
                ).ifPresent(uploadConfig -> evaluateCondition(result, updates, uploadConfig));

        return result.get();
    }

    @Override
    public final void clearAll() {
        AppConfigManager.getInstance().clear(preferences);
    }

    @Override
    public final void onActivityResumed(Activity resumedActivity) {
        // Submitted rather than set directly, so it stays ordered with clearActivity and
        // displayInAppMessage tasks.
        if (executor != null && !executor.isShutdown()) {
            executor.submit(() -> setActivity(resumedActivity));
        }
    }    

    @Override
    public final void logEvent(Event event) {

        AtomicReference<EventPayload> eventModel = new AtomicReference<>();

        // upload config 정보와 비교해서 payload 구성해서 가져옴
        SafeCall.safeGet(component::getUserPropertyStore
                ).ifPresent(uploadConfig -> processEvent(event, eventModel, uploadConfig));

        // Still null when the property store was unavailable, because processEvent never ran.
        EventPayload eventPayload = eventModel.get();

        if (eventPayload == null) {
            AbxLog.e("repositoryImpl::logEvent error!! eventModel is null", true);
            return;
        }

        // json으로 변환되기 전 payload에 check를 하고 보낼 필요가 없으면 바로 리턴함
        // A blocked event is dropped before it is queued. The previous-event id is not updated and
        // no session-end check is made.
        if (AppConfigManager.getInstance().isEventBlocked(eventPayload.eventName, eventPayload.group)) { // Filter에 해당하는 이벤트를 EventPayload 객체 수준에서 제외하는 기능
            return;
        }

        // eventQueue가 존재한다면 이벤트를 큐에 넣음
        SafeCall.safeGet(component::getEventQueue
                ).ifPresent(eventQueue -> dispatchEvent(eventPayload, eventQueue));

        // Save the previous event ID in preferences
        SettingValue prevUuidValue = new SettingValue(StorageKey.STRING_PREV_ID, event.eventId, 5, InAppMessageManager.class.getName(), true);
        // Written only for events that reach the queue step.
        preferences.putUnit(prevUuidValue);

        // 현재 포그라운드에 있지 않고, 현재 이벤트의 카테고리가 end_session인 경우 stopSession 호출
        SafeCall.safeGet(component::getContext
                ).ifPresent(context -> handleSessionEnd(event, context));
    }

    @Override
    public final void showInAppMessage(String eventName) {

        // Only a stored value of exactly 1 enables messages; an absent key reads as -1 and
        // disables them.
        if (preferences.getLong(StorageKey.LONG_S3_CONFIG_IN_APP_MESSAGE_ACTIVE,-1) != 1) {
            return;
        }
        if (executor != null && !executor.isShutdown()) {
            // Early check on the caller's thread; displayInAppMessage checks again when the task
            // runs.
            if (activity == null || activity.isFinishing()) {
                AbxLog.d("InAppMessage:: Can't use current activity!",true);
            } else {
                executor.submit(() -> displayInAppMessage(eventName));
            }
        }
    }

    @Override
    public final void deleteSdkData(String userId, ResultListener resultListener) {
		// Stopping the repository's executor first means no queued DAO task runs against tables
		// that are about to be dropped.
		repository.executor.shutdownNow();
        String deleteResult = "InAppMessage DB is already deleted";
        // Labeled block: breaking out skips file and table deletion and keeps the "already
        // deleted" message.
        deleteDatabase: {
            ConcurrentLinkedQueue<String> imagePaths;
            try {
                // Image paths are collected before the Image table is dropped, because the table
                // is the only record of which files to remove.
                Cursor cursor = repository.dbHelper.getReadableDatabase()
                        .query("Image", new String[]{"ImagePathString"}, null, null, null, null, null);
                imagePaths = new ConcurrentLinkedQueue<>();
                while (cursor.moveToNext()) {
                    imagePaths.add(cursor.getString(cursor.getColumnIndex("ImagePathString")));
                }
                cursor.close();
            } catch (Exception e) {
                // Image table can't be read: the database was already dropped
                break deleteDatabase;
            }
            // Each stored image file is removed from app storage before its rows disappear.
            while (!imagePaths.isEmpty()) {
                String imagePath = imagePaths.poll();
                InAppMessageDao.deleteImageFile(repository.context, imagePath);
            }
            // Drops all five in-app message tables; retryRestart recreates the same five with
            // CREATE TABLE IF NOT EXISTS.
            SQLiteDatabase sqlLiteDatabase = repository.dbHelper.getWritableDatabase();
            sqlLiteDatabase.execSQL("DROP TABLE IF EXISTS InAppMessage");
            sqlLiteDatabase.execSQL("DROP TABLE IF EXISTS Triggers");
            sqlLiteDatabase.execSQL("DROP TABLE IF EXISTS AvailableTime");
            sqlLiteDatabase.execSQL("DROP TABLE IF EXISTS CurrentFrequency");
            sqlLiteDatabase.execSQL("DROP TABLE IF EXISTS Image");
            deleteResult = "InAppMessage Database is deleted";
        }
        AbxLog.d(deleteResult, true);

        if (executor != null) {
            // After this, every executor guard skips resume, pause, show, reset and fetch work
            // until retryRestart creates a new executor.
            executor.shutdownNow();
        }

        activity = null;

        try {
            // The callback receives this manager and the caller's listener to handle the server's
            // answer.
            ApiConnectionManager apiConnection = new ApiConnectionManager(new DeleteUserDataCallback(this, resultListener));
            // A DELETE operation request for the given user, built from the same builder used by
            // restartSdk.
            ApiRequest jsonApiRequest = new RestartEventBuilder(component, userId, UserOp.DELETE).buildInitializeEvent();
            HttpRequest httpRequest = new HttpRequest(preferences,context).setup(jsonApiRequest);
            apiConnection.handleResponse(httpRequest);
        } catch (Exception e) {
            AbxLog.e("Delete API Request Error: " + e.getMessage(), true);
        }

    }

    /**
     * A repeated failure while already in DELETE_FAILED changes nothing. A success, or a first
     * failure, wipes settings and marks the SDK stopped, with the server-sync flag equal to
     * success. For example, a first failure stores stopped=true and sync=false.
     */
    public final void retryDelete(boolean success) {
        if (EnvironmentUtils.getSdkState(preferences) == ResultCode.DELETE_FAILED && !success) {
            AbxLog.e("Delete API failed again!", true);
            return;
        }

        // Persist required preferences and clear others
        String appKey = preferences.getString(StorageKey.STRING_APPKEY, null);
        String secretKey = preferences.getString(StorageKey.STRING_SECRETKEY, null);
        // Replacing the maps and clearing storage drops every other unit and listener.
        preferences.units = new ConcurrentHashMap<>();
        preferences.listeners = new HashMap<>();
        preferences.storage.clear();

        connectivityManager = (ConnectivityManager)context.getSystemService (Context.CONNECTIVITY_SERVICE);

        // Unregistering keeps the Wi-Fi callback from firing after the SDK is stopped.
        if(networkCallback != null) {
            connectivityManager.unregisterNetworkCallback(networkCallback);
            networkCallback = null;
        }

        // all internal state turned to kill
        SettingValue killValue = new SettingValue(StorageKey.BOOLEAN_IS_SDK_STOPPED, true, 5, InAppMessageManager.class.getName(), true);
        preferences.putUnit(killValue);

        SettingValue deleteValue = new SettingValue(StorageKey.BOOLEAN_IS_SDK_STOPPED_SERVER_SYNC, success, 5, InAppMessageManager.class.getName(), true);
        preferences.putUnit(deleteValue);

        // Persist required preferences and clear others
        SettingValue appKeyValue = new SettingValue(StorageKey.STRING_APPKEY, appKey, 5, InAppMessageManager.class.getName(), true);
        preferences.putUnit(appKeyValue);

        SettingValue secretKeyValue = new SettingValue(StorageKey.STRING_SECRETKEY, secretKey, 5, InAppMessageManager.class.getName(), true);
        preferences.putUnit(secretKeyValue);

        // Persists the stopped flags and the two restored keys.
        preferences.save();
    }

    @Override
    public final void startSession() {
        // Starts the queue if the event queue can be obtained; otherwise nothing happens.
        SafeCall.safeGet(component::getEventQueue).ifPresent(EventQueue::start);
    }

    @Override
    public final void onActivityPaused(Activity pausedActivity) {
        // Queued behind any pending resume task, so the order matches the lifecycle.
        if (executor != null && !executor.isShutdown()) {
            executor.submit(() -> clearActivity(pausedActivity));
        }
    }

    @Override
    public final void restartSdk(String userId, ResultListener resultListener) {
        // The request depends on the stored state. ACTIVE sends an initialize event built with
        // RESTART, and RESTART_FAILED resends the previous event with INITIALIZE. Any other state
        // sends a fresh INITIALIZE event.
        ApiConnectionManager apiConnection = new ApiConnectionManager(new RestartSdkCallback(this, resultListener));
        ApiRequest jsonApiRequest;
        RestartEventBuilder restartEventBuilder = new RestartEventBuilder(component, userId, UserOp.INITIALIZE);

        if (EnvironmentUtils.getSdkState(preferences) == ResultCode.ACTIVE) {
            restartEventBuilder = new RestartEventBuilder(component, userId, UserOp.RESTART);
            jsonApiRequest = restartEventBuilder.buildInitializeEvent();
        } else if (EnvironmentUtils.getSdkState(preferences) == ResultCode.RESTART_FAILED) {
            jsonApiRequest = restartEventBuilder.buildPrevEvent();
        } else {
            jsonApiRequest = restartEventBuilder.buildInitializeEvent();
        }

        try {
            HttpRequest httpRequest = new HttpRequest(preferences,context).setup(jsonApiRequest);
            apiConnection.handleResponse(httpRequest);
        } catch (Exception e) {
            AbxLog.e("Restart API Request Error: " + e.getMessage(), true);
        }

    }

    /**
     * Returns early on a repeated failure in RESTART_FAILED or when already ACTIVE. Otherwise it
     * marks the SDK running, with the sync flag equal to !success. For example, a failure from a
     * stopped state stores stopped=false and sync=true, but leaves the tables and executors as
     * they are.
     */
    public final void retryRestart(boolean success) {
        if (EnvironmentUtils.getSdkState(preferences) == ResultCode.RESTART_FAILED && !success) {
            AbxLog.e("Initialize restart failed again!", true);
            return;
        }
        if (EnvironmentUtils.getSdkState(preferences) == ResultCode.ACTIVE) {
            AbxLog.d("Duplicated restart completed!", true);
            return;
        }

        // all internal state turned to alive
        SettingValue killValue = new SettingValue(StorageKey.BOOLEAN_IS_SDK_STOPPED, false, 5, InAppMessageManager.class.getName(), true);
        preferences.putUnit(killValue);

        SettingValue restartValue = new SettingValue(StorageKey.BOOLEAN_IS_SDK_STOPPED_SERVER_SYNC, !success, 5, InAppMessageManager.class.getName(), true);
        preferences.putUnit(restartValue);

        if (success) {

            // reset STRING_INIT_RESTART_EVENT_DATETIME
            SettingValue initRestartDateTime = new SettingValue(StorageKey.STRING_INIT_RESTART_EVENT_DATETIME, null, 5, InAppMessageManager.class.getName(), true);
            // Clearing the stored restart time means a later restart does not reuse it.
            preferences.putUnit(initRestartDateTime);

            // Create InAppMessage DB //

            // reactivateInAppMessageHelper
            repository.executor =  Executors.newSingleThreadExecutor();
            SQLiteDatabase sqlLiteDatabase = repository.dbHelper.getWritableDatabase();
            // These definitions must match the columns the DAO reads and writes; IF NOT EXISTS
            // leaves tables that survived untouched.
            sqlLiteDatabase.execSQL("CREATE TABLE IF NOT EXISTS InAppMessage (CampaignId TEXT UNIQUE,PortraitAvailable INT,LandscapeAvailable INT,ExternalAttr TEXT,TimezoneOffset INT,TimezoneType TEXT,Type TEXT,Layout TEXT,html TEXT,BgStyleBgColor TEXT,BgStyleOverlayColor TEXT,ContentsText TEXT,ContentsButtons TEXT,DefaultCloseButtonColor TEXT,DefaultCloseButtonBgColor TEXT,StickyBannerOption TEXT,FrequencyCapPerSession INT,FrequencyCapPerUser INT,FrequencyCapForPeriodInMinutes INT,FrequencyCapForPeriodPerPeriod INT,StartDateTime INT,EndDateTime INT,LastUpdatedTime INT,UnavailableDay TEXT,UnavailableTime INT)");
            // reactivateTriggerHelper
            sqlLiteDatabase.execSQL("CREATE TABLE IF NOT EXISTS Triggers (CampaignId TEXT,Type TEXT,EventName TEXT, Priority INT)");
            // reactivateAvailableTimeHelper
            sqlLiteDatabase.execSQL("CREATE TABLE IF NOT EXISTS AvailableTime (CampaignId TEXT,Day TEXT,StartMin INT,EndMin INT)");
            // reactivateFrequencyHelper
            sqlLiteDatabase.execSQL("CREATE TABLE IF NOT EXISTS CurrentFrequency (CampaignId TEXT UNIQUE,CurrentFrequencyCapPerSession INT,CurrentFrequencyCapPerUser INT, FrequencyLastGroupStartTime INT, FrequencyLastGroupCount INT)");
            // reactivateImageHelper
            sqlLiteDatabase.execSQL("CREATE TABLE IF NOT EXISTS Image (CampaignId TEXT,Orientation TEXT,Url TEXT,ImagePathString TEXT,ClickAction TEXT,IsFirstShow INT)");

            AbxLog.d("InAppMessage Database is created",true);

            // reactivateExecutor
            executor = Executors.newSingleThreadExecutor();

        }

        // Saved in both the success and failure paths.
        preferences.save();

    }

    @Override
    public final void pauseSession() {
        // Uses checkAndUpload on pause, whereas stopSession uses flush.
        SafeCall.safeGet(component::getEventQueue).ifPresent(EventQueue::checkAndUpload);
    }

    @Override
    public final void stopSession() {
        SafeCall.safeGet(component::getEventQueue).ifPresent(EventQueue::flush);
    }

    @Override
    public final void requestAppConfig() {

        // Once a GDPR request has been made, app config is never fetched again.
        if (AppState.getInstance().gdprRequested.get()) {
            return;
        }

        // A full stop also blocks the config sync.
        if (AppState.getInstance().allStopped.get()) {
            AbxLog.d("SELVEDEX ALL STOP :: don't synchronize with server", false);
            return;
        }

        AbxLog.d("Trying to get application settings..", false);

        AbxLog.d("requestAppConfig API called!",true);
        try {
            ApiConnectionManager api = new ApiConnectionManager(new AppConfigCallback(this));
            String appKey = preferences.getString(StorageKey.STRING_APPKEY,null);
            String url = String.format(ApiEndpoints.APP_CONFIG_URL,appKey);
            HttpRequest httpRequest = new HttpRequest(preferences,context);
            httpRequest.url = url;
            // A plain GET with only a URL, unlike the other requests, which are built from a
            // payload through setup.
            httpRequest.method = RequestMethod.GET;
            api.handleResponse(httpRequest);
        } catch (Exception e) {
            AbxLog.e("API Error: " + e.getMessage(), false);
        }
    }

    @Override
    public final void requestGdprConsent() {
        try {
            ApiConnectionManager api = new ApiConnectionManager(new GdprCallback(this));
            // Builds the erasure request from stored settings only.
            ApiRequest apiRequest = new ErasureRequestBuilder(preferences).buildErasureRequest();
            HttpRequest httpRequest = new HttpRequest(preferences,context).setup(apiRequest);
            api.handleResponse(httpRequest);
        } catch (Exception e) {
            AbxLog.e("API Error: " + e.getMessage(), false);
            AbxLog.e("GDPR Request Error: " + e.getMessage(), true);
        }
        // Set even when the request threw, so requestAppConfig stops syncing either way.
        AppState.getInstance().gdprRequested.getAndSet(true);
        preferences.save();
    }

    @Override
    public final void startNetworkMonitoring() {
        // Runs again at every pause: the earlier monitor and callback are replaced, not added to.
        if (networkMonitor != null) {
            // Cancels the previous scheduler so only one ping schedule is active.
            networkMonitor.cancel();
        }
        networkMonitor = new PingScheduler(preferences);

        connectivityManager = (ConnectivityManager)context.getSystemService (Context.CONNECTIVITY_SERVICE);
        // Unregistering the old callback before registering a new one keeps at most one callback
        // registered.
        if (networkCallback != null) {
            connectivityManager.unregisterNetworkCallback(networkCallback);
        }
        NetworkRequest.Builder builder = new NetworkRequest.Builder();
        // Only networks with Wi-Fi transport trigger the callback.
        builder.addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
        NetworkRequest request = builder.build();
        networkCallback = new WifiSocketCallback(this);
        connectivityManager.registerNetworkCallback(request, networkCallback);
    }

    @Override
    public final void scheduleFrequencyReset() {
        if (executor != null && !executor.isShutdown()) {
            // Runs the database update on the executor rather than the caller's thread.
            executor.submit(this::resetFrequencyCapPerSession);
        }
    }

    @Override
    public final void dismissCurrentView() {
        // The reference is cleared even if the dialog had already closed, so a stale dialog is
        // never dismissed twice.
        if (currentView != null) {
            if (currentView.isShowing()) {
                currentView.dismiss();
            }
            currentView = null;
        }
    }

    @Override
    public final void shutdown() {
    	// Executor Service를 shutdown()으로 닫고, 데이터 베이스를 close 한다.

        if (executor != null) {
            executor.shutdown(); // doesn't cancel or interrupt running tasks
        }

        // Closes the database right away, even while tasks the executor accepted earlier may still
        // be running.
        repository.dbHelper.getWritableDatabase().close();
    }

    @Override
    public final void fetchInAppMessages() {
        // Uses the same enable flag as showInAppMessage, so nothing is fetched unless the value is
        // 1.
        if (preferences.getLong(StorageKey.LONG_S3_CONFIG_IN_APP_MESSAGE_ACTIVE,-1) != 1) {
            return;
        }
        AbxLog.d("inAppMessageApiConnection start ::: ",true);

        try {

            ApiConnectionManager inAppMessageApiConnection = new ApiConnectionManager(new InAppMessageCallback(this));

            ComponentHolder componentHolder = new ComponentHolder(preferences,context,configProvider);
            CommonInfoBuilder commonInfoBuilder = new CommonInfoBuilder(componentHolder.storage, componentHolder.context, componentHolder.component);
            // Sends the stored message checksum, or an empty string when none is saved.
            InAppMessageRequest inAppMessageRequest = new InAppMessageRequest(commonInfoBuilder.buildCommonData(),componentHolder.storage.getString(StorageKey.STRING_IN_APP_MESSAGE_CHECKSUM,""));

            // toString(4) can throw the JSONException that is caught below.
            AbxLog.d("inAppMessageRequest: "+inAppMessageRequest.toJson().toString(4),true);
            AbxLog.d("inAppMessageRequest: "+inAppMessageRequest.getPath(), true);

            HttpRequest inAppMessageHttpRequest = new HttpRequest(preferences, context).setup(inAppMessageRequest);
            // The request is built on the caller's thread and sent on the executor; it is dropped
            // with a log line when the executor is unusable.
            if (executor != null && !executor.isShutdown()) {
                executor.submit(() -> executeRequest(inAppMessageApiConnection, inAppMessageHttpRequest));
            } else {
                AbxLog.d("inAppMessageExecutorService is null or shutdowned", true);
            }
        } catch (JSONException e) {
            AbxLog.e("inAppMessageApiConnection Request Error: " + e.getMessage(), true);
        }

    }

}
