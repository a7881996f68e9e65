package io.selvedex.sdk.configuration;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import io.selvedex.sdk.component.AbxLog;
import io.selvedex.sdk.component.PendingPushOpenHolder;
import io.selvedex.sdk.component.ComponentException;
import io.selvedex.sdk.component.ComponentProvider;
import io.selvedex.sdk.component.Holder;
import io.selvedex.sdk.component.IObserver;
import io.selvedex.sdk.component.ResultListener;
import io.selvedex.sdk.component.SafeCall;
import io.selvedex.sdk.component.session.DailyFirstOpenManager;
import io.selvedex.sdk.component.session.DailyFirstOpenTask;
import io.selvedex.sdk.component.session.DeferredDeeplinkCallback;
import io.selvedex.sdk.component.session.EventNotifier;
import io.selvedex.sdk.component.session.InstallInfoCollector;
import io.selvedex.sdk.component.session.SessionManager;
import io.selvedex.sdk.core.AppState;
import io.selvedex.sdk.datasync.DataRegistry;
import io.selvedex.sdk.event.builder.StorageHolder;
import io.selvedex.sdk.network.ApiConnectionManager;
import io.selvedex.sdk.network.HttpRequest;
import io.selvedex.sdk.storage.SettingValue;
import io.selvedex.sdk.storage.StorageKey;
import io.selvedex.sdk.domain.ActivityTracker;
import io.selvedex.sdk.domain.action.DeeplinkRouter;
import io.selvedex.sdk.domain.action.DeleteAction;
import io.selvedex.sdk.domain.action.EventAction;
import io.selvedex.sdk.domain.action.QueryAction;
import io.selvedex.sdk.domain.action.ResumeHolder;
import io.selvedex.sdk.domain.action.RestartAction;
import io.selvedex.sdk.domain.action.SessionEnder;
import io.selvedex.sdk.domain.action.SyncHolder;
import io.selvedex.sdk.domain.payload.DeviceIdPayload;
import io.selvedex.sdk.domain.payload.Event;
import io.selvedex.sdk.domain.payload.PropertyUpdates;
import io.selvedex.sdk.utils.CommonUtils;
import io.selvedex.sdk.utils.EnvironmentUtils;

import java.util.Arrays;
import java.util.Locale;
import java.util.Map;
import java.util.Timer;
import java.util.regex.Pattern;

import org.json.JSONException;

public final class SessionObserver implements IObserver, SdkContext {

  private ComponentProvider components;
  private ActivityTracker domain;

  /**
   * Registers this observer with the session components and starts synchronization.
   *
   * @param components ComponentProvider
   * @param domain ActivityTracker
   */
  public SessionObserver(ComponentProvider components, ActivityTracker domain) {
    this.components = components;
    this.domain = domain;

    // Registers this as an observer of the send component, send service and install referrer, so
    // their notifications reach update().
    SafeCall.safeGet(components::getSessionManager).ifPresent(sessionManager -> {
      this.addSessionListener(sessionManager);
    });

    SafeCall.safeGet(() -> components.getEventNotifier()).ifPresent(eventNotifier -> {
      this.addDeeplinkListener(eventNotifier);
    });

    SafeCall.safeGet(() -> components.getDailyFirstOpenManager()).ifPresent(dailyFirstOpenManager -> {
      this.addTimerListener(dailyFirstOpenManager);
    });

    // Performs the deeplink domain check once at construction when the context enables it.
    SafeCall.safeGet(() -> components.getContext()).ifPresent(context -> {
      runDomainCheck(domain, context);
    });

    new SyncHolder(this.domain).domain.requestAppConfig();
  }

  /**
   * Ends the current session through the domain.
   */
  @Override
  public final void onEventHandled() {
    new SessionEnder(domain).domain.pauseSession();
  }

  /**
   * Sends the open event of the session and starts the periodic timer.
   *
   * @param activity Activity
   */
  @Override
  public final void onActivityResumed(Activity activity) {
    SafeCall.safeGet(components::getSessionManager).ifPresent(sessionManager -> {
      handleOpen(activity, sessionManager);
    });

    SafeCall.safeGet(components::getDailyFirstOpenManager).ifPresent(dailyFirstOpenManager -> {
        startPeriodicTimer(dailyFirstOpenManager);
    });
  }

  /**
   * Only logs a warning, initialization is not possible in the active state.
   *
   * @param context context of application
   * @param key app key
   * @param secret app secret
   * @param listener listener of result
   */
  @Override
  public final void initialize(Context context, String key, String secret, ResultListener listener) {
    // Initialization is ignored in this state, and the listener is never called.
    AbxLog.w(String.format("현재상태 : %s 에서는 %s 명령을 수행할 수 없습니다. 호출은 무시됩니다.",
        "Active", "initialize"), true);
  }

  /**
   * Records a deeplink open event for an intent delivered to an already running application
   * and removes the selvedex tracking parameters from the intent data.
   *
   * @param intent Deeplink Intent
   */
  @Override
  public final void onNewIntent(Intent intent) {
    try {
      final SessionManager sessionManager = this.components.getSessionManager();

      final EventNotifier eventNotifier = this.components.getEventNotifier();

      // skip when a deeplink is pending and the SDK state is not started
      if (EnvironmentUtils.hasDeeplink(intent, sessionManager.storage) && !(AppState.getInstance().started
          .get())) {
        return;
      }

      // is it a deep open? let's check
      if (!EnvironmentUtils.hasDeeplink(intent, eventNotifier.storage)) {
        AbxLog.e("Check selvedex Parameters :: There is no selvedex deeplink parameter in Intent!", true);
        return;
      }

      Uri deeplinkUri = EnvironmentUtils.getDeeplinkUri(intent);
      if (deeplinkUri == null) {
        AbxLog.d("deeplink uri is null", true);
        return;
      }

      final String deeplink = deeplinkUri.toString();

      // record the deeplink open event
      {
        Map<String, Object> deeplinkAbxParams = EnvironmentUtils
          .parseDeeplinkParams(deeplink);
        if (eventNotifier.deeplinkValidator.validate(deeplinkAbxParams)) {
          return;
        }
        Event event = new Event("abx", "deeplink_open",
            CommonUtils.parseValueWithDataType(deeplinkAbxParams, CommonUtils.FixType.PREFIX), 0L, 0L);
        // The new event id is stored as both the last deeplink id and the last open id before
        // observers are notified.
        eventNotifier.storage
            .putUnit(new SettingValue(StorageKey.STRING_LAST_DEEPLINK_ID, event.eventId, 5,
                eventNotifier.getClass().getName(), true));
        eventNotifier.storage
            .putUnit(new SettingValue(StorageKey.STRING_LAST_OPEN_ID, event.eventId, 5,
                eventNotifier.getClass().getName(), true));
        eventNotifier.notifyObservers(event);
        // set last deeplink event flags
        Holder.getInstance().notifyObservers(EnvironmentUtils.getDeeplinkUri(intent).toString());
      }

      // Runs after the event is built, so the recorded event keeps the original tracking
      // parameters that this call removes.
      setIntent(intent, eventNotifier.storage);
    } catch (ComponentException e) {
      AbxLog.e(Arrays.toString(e.getStackTrace()), true);
    }
  }

  /**
   * Stores the given value in the data registry.
   *
   * @param settingValue value to store
   */
  @Override
  public final void putDataRegistry(SettingValue settingValue) {
    SafeCall.safeGet(components::getDataRegistry).ifPresent(registry -> {
      storeSetting(settingValue, registry);
    });
  }

  /**
   * Called when some event occurs.
   *
   * @param event Arguments
   */
  @Override
  public final void onEventRecorded(Event event) {
    new EventAction(this.domain).execute(event);
  }


  /**
   * Records a user_property_changed event when the query action accepts the event.
   *
   * @param updates user property changes
   */
  @Override
  public final void onUserEventRecorded(PropertyUpdates updates) {
    // A user_property_changed event with no parameters is recorded only when saveUserPropertyWithoutEvent
    // returns true.
    if(saveUserPropertyWithoutEvent(updates)) {
      onEventRecorded(new Event("abx", "user_property_changed", null, 0L, 0L));
    }
  }

  /**
   * Delete user data Api.
   * @param userId Publisher user id to delete.
   */
  @Override
  public final void delete(String userId, ResultListener listener) {
    AbxLog.d("Delete user data api called!",true);
    new DeleteAction(this.domain, listener).execute(userId);
  }

  @Override
  public final Boolean saveUserPropertyWithoutEvent(PropertyUpdates updates) {
    return new QueryAction(this.domain).execute(updates);
  }

  /**
   * Ends the session, runs the domain check and saves the stored data.
   */
  @Override
  public final void onPause() {
    // Ends the session before the tracking pause and the final save.
    SafeCall.safeGet(components::getSessionManager).ifPresent(sessionManager -> {
      sessionManager.endSession();
    });

    SafeCall.safeGet(components::getContext).ifPresent(context -> {
      handleDeeplinkCheck(context);
    });

    new ResumeHolder(this.domain).domain.stopSession();
    // Saving comes last, after the session end and the tracking pause.
    SafeCall.safeGet(components::getDataRegistry).ifPresent(registry -> {
      registry.save();
    });
  }

  /**
   * Records a deeplink open event for the deeplink of the activity and clears it afterwards.
   *
   * @param activity Activity
   */
  @Override
  public final void onDeeplink(Activity activity) {
    try {
      final SessionManager sessionManager = this.components.getSessionManager();

      final EventNotifier eventNotifier = this.components.getEventNotifier();
      // skip when a deeplink is pending and the SDK state is not started
      if (EnvironmentUtils.hasDeeplink(activity, sessionManager.storage) && !(AppState.getInstance().started
          .get())) {
        return;
      }

      // is it a deep open? let's check
      if (!EnvironmentUtils.hasDeeplink(activity, eventNotifier.storage)) {
        AbxLog.e("Check selvedex Parameters :: There is no selvedex deeplink parameter in Activity!", true);
        return;
      }

      Uri deeplinkUri = EnvironmentUtils.getDeeplinkUri(activity);
      if (deeplinkUri == null) {
        AbxLog.d("deeplink uri is null", true);
        return;
      }

      final String deeplink = deeplinkUri.toString();

      // record the deeplink open event
      {
        Map<String, Object> deeplinkAbxParams = EnvironmentUtils.parseDeeplinkParams(deeplink);
        if (eventNotifier.deeplinkValidator.validate(deeplinkAbxParams)) {
          return;
        }
        Event event = new Event("abx", "deeplink_open",
            CommonUtils.parseValueWithDataType(deeplinkAbxParams, CommonUtils.FixType.PREFIX), 0L, 0L);
        eventNotifier.storage
            .putUnit(new SettingValue(StorageKey.STRING_LAST_DEEPLINK_ID, event.eventId, 5,
                eventNotifier.getClass().getName(), true));
        eventNotifier.storage
            .putUnit(new SettingValue(StorageKey.STRING_LAST_OPEN_ID, event.eventId, 5,
                eventNotifier.getClass().getName(), true));
        eventNotifier.notifyObservers(event);
        Holder.getInstance().notifyObservers(EnvironmentUtils.getDeeplinkUri(activity).toString());
        // Clearing after recording keeps a later pause or resume of the same activity from
        // reporting this deeplink again.
        EnvironmentUtils.clearDeeplink(activity, eventNotifier.storage);
      }
    } catch (ComponentException e) {
      AbxLog.e(Arrays.toString(e.getStackTrace()), true);
    }
  }

  /**
   * Restarts the SDK for the given user.
   *
   * @param targetUserId user id
   * @param listener listener of result
   */
  @Override
  public final void restart(String targetUserId, ResultListener listener) {
    AbxLog.d("Restart SDK api called!",true);
    new RestartAction(this.domain, listener).execute(targetUserId);
  }

  @Override
  public final void update(Object arg) {
    // Every notification is cast to Event, so observed components must only pass Event objects.
    this.onEventRecorded((Event) arg);
  }

  /**
   * Routes the deeplink when the domain check is enabled.
   *
   * @param context Context
   */
  private void handleDeeplinkCheck(Context context) {
    if (EnvironmentUtils.isDomainCheckEnabled(context)) {
      new DeeplinkRouter(this.domain).route();
    }
  }

  /**
   * Decides which open event, if any, a resume produces: continue the session, first_open,
   * deeplink_open, push_open or basic_open.
   */
  private static void handleOpen(Activity activity, SessionManager sessionManager) {
    // A pending end-session timer means the session has not ended yet, so the timer is cancelled
    // and the session continues without a new open event.
    if (sessionManager.endSessionTimer != null) {
      sessionManager.cancelEndSessionTimer();
      return;
    }

    // A session is already running, so a resume sends no open event.
    if (AppState.getInstance().started.get()) {
      return;
    }

    // A previous session that has no end yet is closed with end_session and its duration before
    // the new session starts.
    if (!CommonUtils.isNullOrEmpty(sessionManager.sessionId)
        && !sessionManager.sessionId.equals(sessionManager.endSessionId)) {
      Event event = new Event("abx", "end_session",
          null, 0L, sessionManager.getSessionDuration());

      sessionManager.finishEndSession(event);
    }

    String firstOpenId = sessionManager.installInfoCollector.storage
        .getString(StorageKey.STRING_LAST_FIRSTOPEN_ID, null);

    // send installation payload when firstOpenId nonExist (initialize)
    if (firstOpenId == null) {
      // When the session listener is enabled, the first open is sent as basic_open and the
      // deeplink is not cleared.
      if (sessionManager.v1Migrator.migrate()) {
        sessionManager.startSession("basic_open", null);
        return;
      } else {
        Map<String, Object> extraPayload = sessionManager.installInfoCollector
            .collectInstallInfo();

        AbxLog.d("FirstOpen start", true);
        sessionManager.startSession("first_open", extraPayload);
        AbxLog.d("FirstOpen finished successfully", true);

        // get deferred Deep link
        InstallInfoCollector infoCollector = sessionManager.installInfoCollector;
        DataRegistry collectorStorage = infoCollector.storage;
        String adid = collectorStorage.getString(StorageKey.STRING_ADID, null);
        AbxLog.d("getDeferredDeeplink start ::: ", true);
        // The deferred deeplink request needs the ADID, so without one it is skipped and only a
        // warning is logged.
        if (adid != null) {
          try {
            ApiConnectionManager connectionManager =
                new ApiConnectionManager(new DeferredDeeplinkCallback(infoCollector));
            String deviceId = new StorageHolder(infoCollector.storage).storage
                .getString(StorageKey.STRING_ADID, null);
            DeviceIdPayload payload = new DeviceIdPayload("and", deviceId);
            connectionManager.handleResponse(
                new HttpRequest(infoCollector.storage, infoCollector.context).setup(payload));
          } catch (JSONException e) {
            AbxLog.e("Deferred Deeplink Request Error: " + e.getMessage(), true);
            AbxLog.e(Arrays.toString(e.getStackTrace()), true);
          }
        } else {
          AbxLog.w("AdvertisingId null, so cannot get DeferredDeeplink data", true);
        }
      }
      // A deeplink present at first open is not sent as deeplink_open; it is cleared so a later
      // resume does not report it.
      EnvironmentUtils.clearDeeplink(activity, sessionManager.storage);

      return;
    }

    // Check deeplink information contained in intent.
    if (EnvironmentUtils.hasDeeplink(activity, sessionManager.storage)) {

      // deepopen
      Uri deeplinkUri = EnvironmentUtils.getDeeplinkUri(activity);

      if (deeplinkUri == null) {
        AbxLog.d("deeplink uri is null", true);
      } else {
        String deeplink = deeplinkUri.toString();
        final Map<String, Object> deeplinkAbxParams = EnvironmentUtils.parseDeeplinkParams(deeplink);
        // check block domain/param/value rules; a blocked deeplink is sent as basic open
        if (!sessionManager.deeplinkValidator.validate(deeplinkAbxParams)) {
          sessionManager
              .startSession("deeplink_open", deeplinkAbxParams);

          // set last deeplink event flags
          Holder.getInstance().notifyObservers(deeplink);
          EnvironmentUtils.clearDeeplink(activity, sessionManager.storage);

          return;
        }
      }

    } else if (PendingPushOpenHolder.getInstance().pending.get()) {

      sessionManager.startSession("push_open", PendingPushOpenHolder.getInstance().values);
      // The push flag is reset so the next resume is not counted as push_open again.
      PendingPushOpenHolder.getInstance().pending.getAndSet(false);

      return;
    }

    // Fallback when there is no deeplink, no usable deeplink and no push flag.
    sessionManager.startSession("basic_open", null);

  }

  /**
   * Stores the value in the data registry.
   * @param settingValue                value to store
   * @param dataRegistry         target registry
   */
  private static void storeSetting(SettingValue settingValue, DataRegistry dataRegistry) {
    dataRegistry.putUnit(settingValue);
  }

  /**
   * Creates the timer only once per manager. The task first runs after 60 s and then every 60 s,
   * e.g. at 60 s, 120 s, 180 s after this call.
   */
  private static void startPeriodicTimer(DailyFirstOpenManager manager) {
    // only turn on timer when it is turned off
    if (manager.timer == null) {
      // 60000 milliseconds delay and period
      manager.timer = new Timer();
      manager.timer.schedule(new DailyFirstOpenTask(manager), 60000L, 60000L);
    }
  }

  /**
   * adds this as a listener to process incoming deeplinks
   *
   * @param instance EventNotifier
   */
  private void addDeeplinkListener(EventNotifier instance) {
    instance.observers.add(this);
  }

  private void addSessionListener(SessionManager instance) {
    instance.observers.add(this);
  }

  private static void runDomainCheck(ActivityTracker domain, Context context) {
    if (EnvironmentUtils.isDomainCheckEnabled(context)) {
      new DeeplinkRouter(domain).route();
    }
  }

  private void addTimerListener(DailyFirstOpenManager instance) {
    instance.observers.add(this);
  }

  /**
   * delegate method of onNewIntent, removes the selvedex tracking parameters from the intent data
   *
   * @param intent Intent
   * @param storage storage holding the app key
   */
  private void setIntent(Intent intent, DataRegistry storage) {
    String abxTid = "abx_tid";
    String abxTrackerId = "abx_tracker_id";
    String abxTidValue = "";
    String abxTrackerIdValue = "";
    String abxTidAndValue = "";
    String abxTrackerIdAndValue = "";

    if (intent != null && intent.getData() != null) {
      // The query is read from the decoded URI, so encoded parameters such as abx_tid%3D1 are
      // found as abx_tid=1.
      Uri finalUriIntent = Uri.parse(Uri.decode(intent.getData().toString()));

      // replace '#' before reading the query parameters
      if (finalUriIntent.toString().indexOf('#') != -1) {
        // A '#' starts the fragment, and getQueryParameter reads only the query, so '#' is
        // replaced to keep everything after it inside the query.
        finalUriIntent = Uri.parse(finalUriIntent.toString().replaceAll("\\#", "%23"));
      }

      // the decoded data string is what the parameters are removed from
      String finalDataString = Uri.decode(intent.getDataString());

      if (finalUriIntent != null && finalUriIntent.isHierarchical()) {


        if (finalUriIntent.getQueryParameter(abxTid) != null) {

          // remove the abx_tid parameter from the data string
          abxTidValue = finalUriIntent.getQueryParameter(abxTid);
          String firstParam = null;

          abxTidAndValue = abxTid + "=" + abxTidValue;
          // Picks the piece to cut so no stray separator is left. If abx_tid is the whole query,
          // "?abx_tid=v" goes. If it is last, "&abx_tid=v" goes. Otherwise "abx_tid=v&" goes.
          if (finalUriIntent.getQuery().length() == abxTidAndValue.length()) {
            firstParam = "?" + abxTidAndValue;
          } else {
            if (finalDataString != null && finalDataString.length() - abxTidAndValue.length()
                == finalDataString.indexOf(abxTidAndValue)) {
              firstParam = "&" + abxTidAndValue;
            } else {
              firstParam = abxTidAndValue + "&";
            }
          }

          if (!(CommonUtils.isNullOrEmpty(finalDataString))) {
            finalDataString = finalDataString.replaceFirst(Pattern.quote(firstParam), "");
          }

        } else {
          AbxLog.d("abx_tid doesn't exist", true);
        }

        if (finalUriIntent.getQueryParameter(abxTrackerId) != null) {

          // remove the abx_tracker_id parameter from the data string
          abxTrackerIdValue = finalUriIntent.getQueryParameter(abxTrackerId);
          String firstParam = null;

          abxTrackerIdAndValue = abxTrackerId + "=" + abxTrackerIdValue;
          // Same separator rule as for abx_tid, applied to the string that already has abx_tid
          // removed.
          if (finalDataString != null && finalDataString.endsWith("?" + abxTrackerIdAndValue)) {
            firstParam = "?" + abxTrackerIdAndValue;
          } else {
            if (finalDataString != null && finalDataString.length() - abxTrackerIdAndValue.length()
                == finalDataString.indexOf(abxTrackerIdAndValue)) {
              firstParam = "&" + abxTrackerIdAndValue;
            } else {
              firstParam = abxTrackerIdAndValue + "&";
            }
          }

          if (!(CommonUtils.isNullOrEmpty(finalDataString))) {
            finalDataString = finalDataString.replaceFirst(Pattern.quote(firstParam), "");
          }

        } else {
          AbxLog.d("abx_tracker_id doesn't exist", true);
        }

        // The app key is lowered without a null check, so this path needs the app key to be stored
        // already.
        String appKey = storage
            .getString(StorageKey.STRING_APPKEY, null);

        // mark adtouch app links with the is_used_abx_applink parameter
        if (((finalUriIntent.toString().toLowerCase(Locale.ENGLISH).startsWith(
            "https://" + appKey.toLowerCase(Locale.ENGLISH) + ".adtouch.selvedex.io"))
            || (finalUriIntent.toString().toLowerCase(Locale.ENGLISH).startsWith(
            "https://" + appKey.toLowerCase(Locale.ENGLISH) + ".adtouch-stage.selvedex.io"))
            || (finalUriIntent.toString().toLowerCase(Locale.ENGLISH).startsWith(
            "https://" + appKey.toLowerCase(Locale.ENGLISH) + ".adtouch-qa.selvedex.io")))
            && !(CommonUtils.isNullOrEmpty(finalDataString))) {

          // The marker is appended only when the link does not already carry it, e.g. "…?a=1"
          // becomes "…?a=1&is_used_abx_applink=true".
          if (finalUriIntent.getQueryParameter("is_used_abx_applink") == null) {
            Uri url = Uri.parse(finalDataString);
            Uri.Builder builder = url.buildUpon();
            builder.appendQueryParameter("is_used_abx_applink", String.valueOf(true));

            finalDataString = builder.build().toString();
          }
        }

        // extract actual link
        if (finalUriIntent.getQueryParameter(abxTid) != null ||
            finalUriIntent.getQueryParameter(abxTrackerId) != null || finalUriIntent.toString()
            .toLowerCase(
                Locale.ENGLISH)
            .startsWith("https://" + appKey.toLowerCase(Locale.ENGLISH) + ".adtouch.selvedex.io") ||
            finalUriIntent.toString().toLowerCase(Locale.ENGLISH).startsWith(
                "https://" + appKey.toLowerCase(Locale.ENGLISH) + ".adtouch-stage.selvedex.io") ||
            finalUriIntent.toString().toLowerCase(Locale.ENGLISH).startsWith(
                "https://" + appKey.toLowerCase(Locale.ENGLISH) + ".adtouch-qa.selvedex.io")) {
          intent.setData(Uri.parse(finalDataString));

        } else {
          AbxLog.e("Check Selvedex Parameters :: There is no Deeplink information in Activity!", true);
        }
      }
    }
  }
}
