/*
 * Routes public SDK calls through dispatch onto one single-thread executor, where EventRunnable
 * switches on the SdkEvent and forwards the arguments to the current SdkContext. Once INITIALIZE
 * has been dispatched and an ON_RESUME arrives, the first resume is submitted and the events held
 * in pendingQueue follow in arrival order. Before that, other events wait in pendingQueue and
 * resumes wait in resumeQueue. A successful initialize makes the context a SessionObserver, and
 * disableSdk makes it a DisabledContext on pause, all stop, forget-me, init failure or delete.
 * Restart turns a DisabledContext back into a DefaultSdkController and initializes again.
 */
package io.selvedex.sdk.configuration;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import io.selvedex.sdk.core.AppState;
import io.selvedex.sdk.component.AbxLog;
import io.selvedex.sdk.component.ComponentException;
import io.selvedex.sdk.component.ComponentProvider;
import io.selvedex.sdk.component.IObserver;
import io.selvedex.sdk.component.Logger;
import io.selvedex.sdk.component.ResultListener;
import io.selvedex.sdk.datasync.DataRegistry;
import io.selvedex.sdk.domain.ActivityTracker;
import io.selvedex.sdk.domain.exception.DomainException;
import io.selvedex.sdk.domain.action.DeeplinkRouter;
import io.selvedex.sdk.domain.action.FlushAction;
import io.selvedex.sdk.domain.payload.Event;
import io.selvedex.sdk.domain.payload.PropertyUpdates;
import io.selvedex.sdk.domain.payload.MapPayload;
import io.selvedex.sdk.domain.payload.ResultCode;
import io.selvedex.sdk.storage.SettingValue;
import io.selvedex.sdk.storage.TypeMismatchException;
import io.selvedex.sdk.storage.StorageKey;
import io.selvedex.sdk.utils.CommonUtils;
import io.selvedex.sdk.utils.EnvironmentUtils;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Objects;
import java.util.Queue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Process-wide singleton that funnels SDK calls onto one executor and forwards them to whichever
 * SdkContext is current in sdkContext.
 */
public final class SdkController implements IObserver {

  /**
   * Instances come only from InstanceHolder, whose static field the JVM creates once, on the first
   * getInstance call.
   */
  private SdkController() {}

  public static SdkController getInstance() {
    return InstanceHolder.instance;
  }

  /**
   * These collaborators are package-visible and assigned outside this class. Several public
   * methods check the ones they use for null and log instead of acting.
   */
  ComponentProvider contextProvider;
  Logger logger;
  SdkContext sdkContext;
  DataRegistry configStore;
  ActivityTracker domainHandler;

  /**
   * initialized becomes true when INITIALIZE is dispatched, not when it succeeds. started becomes
   * true when the first queued resume is submitted. Nothing here resets either flag.
   */
  private boolean initialized = false;
  private boolean started = false;

  /**
   * resumeQueue holds ON_RESUME events and pendingQueue holds every other event dispatched before
   * started. Both must be non-null, or dispatch drops everything.
   */
  Queue<EventRunnable> resumeQueue;
  Queue<EventRunnable> pendingQueue;

  ExecutorService executor;

  /**
   * These flags stop a second restart or delete from starting while one is in progress. Each is
   * set on the executor thread and cleared in that request's listener callback.
   */
  boolean restarting = false;
  boolean stopping = false;


  /**
   * Reacts to the all-stop config value. Only 1 acts: it sets allStopped and then disables. Any
   * other value is ignored, and a non-long value is logged.
   */
  private void handleAllStop(SettingValue settingValue) {
    try {
      if (settingValue.asLong() == 1) {
        AppState.getInstance().allStopped.set(true);
        disableSdk("Selvedex All Stop");
      }
    } catch (TypeMismatchException e) {
      AbxLog.e(Arrays.toString(e.getStackTrace()), true);
    }
  }

  /**
   * Same as handleAllStop for the pause value, except that it runs a DeeplinkRouter before
   * disabling.
   */
  private void handlePause(SettingValue settingValue) {
    try {
      if (settingValue.asLong() == 1) {
        AppState.getInstance().paused.set(true);
        new DeeplinkRouter(domainHandler).execute();
        disableSdk("Selvedex Pause");
      }
    } catch (TypeMismatchException e) {
      AbxLog.e(Arrays.toString(e.getStackTrace()), true);
    }
  }

  /**
   * The foreground flag and domainHandler.onActivityResumed run at once on the calling thread. The
   * context's resume goes through dispatch and may wait in resumeQueue. Restart calls this with a
   * null activity.
   */
  public final void onResume(Activity activity) {
    AppState.getInstance().foreground.getAndSet(true);
    dispatch(SdkEvent.ON_RESUME, activity);
    if (domainHandler != null) {
      domainHandler.onActivityResumed(activity);
    }
  }

  public final void initialize(Context context, String appKey, String secretKey) {
    dispatch(SdkEvent.INITIALIZE, context, appKey, secretKey);
  }

  public final void putDataRegistry(SettingValue settingValue) {
    dispatch(SdkEvent.PUT_DATA_REGISTRY, settingValue);
  }

  /**
   * Synchronized so that the flags, the queues and the executor swap change together for
   * concurrent callers. Example: logEvent(A), then initialize, then onResume. INITIALIZE is
   * submitted and A is queued. When the resume arrives it is submitted, then A, so the executor
   * runs INITIALIZE, ON_RESUME, LOG_EVENT A.
   */
  final synchronized void dispatch(SdkEvent event, Object... args) {
    if (executor == null || pendingQueue == null || resumeQueue == null) {
      AbxLog.d("controller.submit is called before controller.startcontroller", true);
      return;
    }
    // A shut-down executor is replaced rather than left rejecting submissions.
    if (executor.isShutdown()) {
      executor = Executors.newSingleThreadExecutor();
    }
    // Once initialized, these three events skip the queues even before the first resume, so
    // background work, restart and delete are not held behind it.
    if (initialized && event == SdkEvent.RUN_IN_BACKGROUND_WITHOUT_ORDER) {
      executor.submit(new EventRunnable(this, event, args));
      return;
    } else if (initialized && event == SdkEvent.RESTART_SDK) {
      executor.submit(new EventRunnable(this, event, args));
      return;
    } else if (initialized && event == SdkEvent.DELETE_USER_DATA_AND_STOP_SDK) {
      executor.submit(new EventRunnable(this, event, args));
      return;
    } else if (started) {
      executor.submit(new EventRunnable(this, event, args));
      return;
    } else {
      // Before the first resume after initialization, events are held back in the queues
      if (event == SdkEvent.INITIALIZE) {
        executor.submit(new EventRunnable(this, event, args));
        initialized = true;
      }else if(event == SdkEvent.ON_RESUME) {
        resumeQueue.offer(new EventRunnable(this, event, args));
      } else {
        pendingQueue.offer(new EventRunnable(this, event, args));
      }
    }
    // Only one queued resume is taken here. For example, onResume before initialize: the resume is
    // queued, and then initialize submits INITIALIZE followed by that resume.
    if (initialized && !resumeQueue.isEmpty() && !started){
      executor.submit(resumeQueue.poll());
      started = true;
    }
    // Drains every held event after the resume, in the order dispatched.
    if (started) {
      while (!pendingQueue.isEmpty()) {
        executor.submit(pendingQueue.poll());
      }
    }

  }

  /**
   * Refuses a replacement of the same class, so a second disable keeps the DisabledContext that
   * holds the first reason. The swap happens on the calling thread, not through the executor, and
   * also updates contextProvider's configuration.
   */
  public final void changeContext(SdkContext sdkContext) {
    if (this.sdkContext == null || contextProvider == null) {
      AbxLog.d("controller.changeABXContext is called before controller.startcontroller", true);
      return;
    }
    if (this.sdkContext.getClass() == sdkContext.getClass()) {
      AbxLog.d("Same ABXContext! : " + this.sdkContext.getClass().getName() + ", Cannot change ABXContext!",
          true);
      return;
    }
    this.sdkContext = sdkContext;
    this.contextProvider.setConfiguration(sdkContext);
  }

  /**
   * Events reach the executor as LOG_EVENT, where any missing timestamp and id are filled in.
   */
  public final void logEvent(Event event) {
    dispatch(SdkEvent.LOG_EVENT, event);
  }

  public final void saveUserProperty(PropertyUpdates updates) {
    dispatch(SdkEvent.SAVE_USER_PROPERTY, updates);
  }

  /**
   * Runs on the calling thread and does not wait for initialization or the queues.
   */
  public final void showInAppMessage(String eventName) {
    // In-app message lookups bypass the executor and are dropped while domainHandler is null.
    if (domainHandler != null) {
      domainHandler.showInAppMessage(eventName);
    }
  }

  /**
   * Turns on notifications and registers the pause and all-stop handlers. configStore must already
   * be set, because it is not null-checked here.
   */
  final void registerConfigListeners() {
    configStore.notifyEnabled = true;
    configStore.addListener(StorageKey.LONG_S3_CONFIG_SELVEDEX_PAUSE, s -> handlePause(s));
    configStore.addListener(StorageKey.LONG_S3_CONFIG_SELVEDEX_ALL_STOP, s -> handleAllStop(s));
  }


  /**
   * Sets eventsBlocked before swapping in the DisabledContext, then releases components through
   * contextProvider. It runs on the executor thread and from the config listeners.
   */
  public final void disableSdk(String msg) {
    if (contextProvider == null || domainHandler == null) {
      AbxLog.d("controller.disableSDK is called before controller.startcontroller", true);
      return;
    }
    AppState.getInstance().eventsBlocked.set(true);
    changeContext(new DisabledContext(msg, domainHandler));
    contextProvider.releaseComponents();
  }

  public final void saveUserPropertyWithoutEvent(PropertyUpdates updates) {
    dispatch(SdkEvent.SAVE_USER_PROPERTY_WITHOUT_EVENT, updates);
  }

  /**
   * Throws NullPointerException instead of returning null when the store is unset.
   */
  public final DataRegistry getConfigStore() {
    return Objects.requireNonNull(configStore);
  }

  /**
   * Returns an empty MapPayload with a null first argument both when the provider is unset and
   * when the snapshot throws.
   */
  public final MapPayload getCurrentUserProperty() {
    try {
      if (contextProvider == null) {
        AbxLog.d("controller.getCurrentUserPropertyModel is called before controller.startcontroller", true);
        return new MapPayload(null, new HashMap<>());
      }
      return contextProvider.getUserPropertyStore().getSnapshot();
    } catch (Exception e) {
      AbxLog.e(Arrays.toString(e.getStackTrace()), true);
      return new MapPayload(null, new HashMap<>());
    }

  }

  /**
   * When the forget-me flag is set but not yet synced, a flush is run first and true is still
   * returned. Otherwise a stored state of FORGET_ME_DONE or DELETE_SYNCED gives true, and any
   * other state falls back to the flag. Before the fields are set the result is false.
   */
  public final boolean isGdprForgetMe() {
    if (domainHandler == null || configStore == null) {
      AbxLog.d("controller.isGdprForgetMe is called before controller.startcontroller", true);
      return false;
    }
    if (AppState.getInstance().forgetMe.get()) {
      if (!AppState.getInstance().gdprForgetMeSynced.get()){
        new FlushAction(domainHandler).execute();
      }
      return true;
    }

    ResultCode status = EnvironmentUtils.getSdkState(configStore);
    if (status == ResultCode.FORGET_ME_DONE) {
      return true;
    } else if (status == ResultCode.DELETE_SYNCED) {
      return true;
    } else return AppState.getInstance().forgetMe.get();
  }

  /**
   * Observer notifications must carry an Event. They take the same path as logEvent.
   */
  @Override
  public final void update(Object payload) {
    Event event = (Event) payload;
    dispatch(SdkEvent.LOG_EVENT, event);
  }


  /**
   * One queued unit of work: it pairs the controller with an EventMessage and runs on the executor
   * thread.
   */
  final static class EventRunnable implements Runnable {

    final SdkController controller;

    EventRunnable(SdkController controller, SdkEvent event, Object... args) {
      this.controller = controller;
      this.message = new EventMessage(event, args);
    }

    /**
     * The constructor always builds a message, so the null branch below is defensive.
     */
    private EventMessage message;

    /**
     * Every handled event ends with sdkContext.onEventHandled(). Early returns skip it, and a
     * DomainException is logged as a warning and also skips it. Any other exception drops the
     * event after logging.
     */
    public final void run() {
      try {
        if (message == null) {
          controller.sdkContext.onEventHandled();
          return;
        }

        try {
          Runnable runnable;
          SettingValue settingValue;
          // Each case casts args by position, so the order of arguments given to dispatch must
          // match what that case reads.
          switch (message.event) {
            case INITIALIZE:
              Context context = (Context) message.args[0];
              String appKey = (String) message.args[1];
              String secretKey = (String) message.args[2];

              // A forgotten user disables the SDK instead of initializing, and onEventHandled is skipped.
              if (controller.isGdprForgetMe()) {
                controller.disableSdk("GDPR FORGET ME");
                return;
              }
              // onSuccess clears eventsBlocked and installs a SessionObserver unless the SDK was
              // disabled meanwhile. onFailure disables with the error message.
              controller.sdkContext.initialize(context, appKey, secretKey, new ResultListener<String>() {
                @Override
                public void onSuccess(String s) {
                  AppState.getInstance().initialized.getAndSet(true);
                  AppState.getInstance().eventsBlocked.set(false);
                  SessionObserver observer = new SessionObserver(controller.contextProvider, controller.domainHandler);
                  // The observer fetches the config; a pause or all stop in it has already disabled
                  // the SDK, which then stays disabled.
                  if (!(controller.sdkContext instanceof DisabledContext)) {
                    controller.changeContext(observer);
                  }
                  AbxLog.d(s, true);
                }

                @Override
                public void onFailure(String errMsg) {
                  controller.disableSdk(errMsg);
                  AbxLog.w(errMsg, true);
                }
              });
              break;
            // Writes the field directly, skipping the same-class check and the contextProvider
            // update that changeContext performs.
            case CHANGE_ABX_CONTEXT://ABXContext 를 변경함.
              controller.sdkContext = (SdkContext)message.args[0];
              break;
            case PUT_DATA_REGISTRY:
              settingValue = (SettingValue)message.args[0];
              controller.sdkContext.putDataRegistry(settingValue);
              break;
            case SAVE_USER_PROPERTY:
              PropertyUpdates queue = (PropertyUpdates)message.args[0];
              controller.sdkContext.onUserEventRecorded(queue);
              break;
            case SAVE_USER_PROPERTY_WITHOUT_EVENT:
              queue = (PropertyUpdates) message.args[0];
              controller.sdkContext.saveUserPropertyWithoutEvent(queue);
              break;
            case LOG_EVENT:
              Event event = (Event)message.args[0];
              // Timestamp and id are filled together only when eventDatetime is null, so they record
              // processing time on the executor rather than the time logEvent was called.
              if (event.eventDatetime == null) {
                event.eventDatetime = CommonUtils.getCurrentUTCInDBFormat();
                event.eventId = CommonUtils.randomUUIDWithCurrentTime();
              }

              controller.sdkContext.onEventRecorded(event);

              break;
            case ON_RESUME:
              Activity activity = (Activity)message.args[0];
              controller.sdkContext.onActivityResumed(activity);
              break;
            case ON_PAUSE:
              controller.sdkContext.onPause();
              break;
            case DEEPLINK:
              activity = (Activity)message.args[0];
              controller.sdkContext.onDeeplink(activity);
              break;
            case DEEPLINK_WITH_INTENT:
              Intent intent = (Intent)message.args[0];
              controller.sdkContext.onNewIntent(intent);
              break;
            // Flushes before disabling, so the flush is built on the still-working domainHandler.
            case GDPR_FORGET_ME:
              new FlushAction(controller.domainHandler).execute();
              controller.disableSdk("GDPR FORGET ME");
              break;
            // Both background cases run the runnable on the executor thread. They differ only in
            // dispatch, where WITHOUT_ORDER skips the queues once initialized.
            case RUN_IN_BACKGROUND_IN_ORDER:
              runnable = (Runnable) message.args[0];
              runnable.run();
              break;
            case RUN_IN_BACKGROUND_WITHOUT_ORDER:
              runnable = (Runnable) message.args[0];
              runnable.run();
              break;
            // Returning early here skips onEventHandled. A caller whose delete is already synced
            // or already in progress gets neither callback.
            case DELETE_USER_DATA_AND_STOP_SDK:
              if (EnvironmentUtils.getSdkState(controller.configStore) == ResultCode.DELETE_SYNCED) {
                AbxLog.d("Delete user data already synced!", true);
                return;
              } else {
                if (controller.stopping) {
                  AbxLog.d("Delete API is already processing!", true);
                  return;
                }
                controller.stopping = true;
                String userLocalId = (String) message.args[0];
                Runnable onSuccess = (Runnable) message.args[1];
                Runnable onFailure = (Runnable) message.args[2];

                // Both outcomes clear stopping and disable the SDK, and differ only in which
                // caller callback they run.
                controller.sdkContext.delete(userLocalId, new ResultListener<String>() {
                  @Override
                  public void onSuccess(String s) {
                    controller.stopping = false;
                    controller.disableSdk("SDK STOPPED");
                    if (onSuccess != null) {
                      onSuccess.run();

                    }
                  }

                  @Override
                  public void onFailure(String errMsg) {
                    controller.stopping = false;
                    controller.disableSdk("SDK STOPPED");
                    if (onFailure != null) {
                      onFailure.run();
                    }

                  }
                });
              }
              break;
            // A repeat call while a restart is in progress returns without running either
            // callback.
            case RESTART_SDK:
              if (controller.restarting) {
                AbxLog.d("InitRestart API is already processing!", true);
                return;
              } else {
                controller.restarting = true;
                String userId = (String) message.args[0];
                Runnable onSuccess = (Runnable) message.args[1];
                Runnable onFailure = (Runnable) message.args[2];

                // The success and failure listeners do the same work and differ only in the caller
                // callback. They rebuild only when the current context is a DisabledContext.
                controller.sdkContext.restart(userId, new ResultListener<String>() {
                  @Override
                  public void onSuccess(String s) {
                    controller.restarting = false;
                    SdkContext sdkContext = controller.sdkContext;
                    ComponentProvider contextProvider = controller.contextProvider;

                    if(sdkContext == null || contextProvider == null || controller.configStore == null){
                      AbxLog.d("controller.onRestartCompleted is called before controller.startcontroller", true);
                    } else {
                      if(sdkContext instanceof DisabledContext) {
                        // The swap to DefaultSdkController happens before initialize is
                        // dispatched, so the INITIALIZE task runs on the new context.
                        controller.changeContext(new DefaultSdkController(contextProvider, controller.domainHandler));
                        Context context = null;
                        try {
                          context = contextProvider.getContext();
                        } catch (ComponentException e) {
                          AbxLog.d(Arrays.toString(e.getStackTrace()), true);
                        }
                        // Because started is already true, this INITIALIZE and the following
                        // onResume(null) go straight to the executor behind the current task. A
                        // ComponentException leaves the Context null.
                        controller.initialize(context, controller.configStore.getString(
                                StorageKey.STRING_APPKEY,
                                null), controller.configStore.getString(
                                        StorageKey.STRING_SECRETKEY,
                                null));

                        AppState.getInstance().restarting.getAndSet(false);
                        controller.onResume(null);
                      }
                    }
                    if (onSuccess != null) {
                      onSuccess.run();
                    }
                  }

                  @Override
                  public void onFailure(String errMsg) {
                    controller.restarting = false;
                    SdkContext sdkContext = controller.sdkContext;
                    ComponentProvider contextProvider = controller.contextProvider;

                    if(sdkContext == null || contextProvider == null || controller.configStore == null){
                      AbxLog.d("controller.onRestartCompleted is called before controller.startcontroller", true);
                    } else {
                      if(sdkContext instanceof DisabledContext) {
                        controller.changeContext(new DefaultSdkController(contextProvider, controller.domainHandler));
                        Context context = null;
                        try {
                          context = contextProvider.getContext();
                        } catch (ComponentException e) {
                          AbxLog.d(Arrays.toString(e.getStackTrace()), true);
                        }
                        controller.initialize(context, controller.configStore.getString(
                                StorageKey.STRING_APPKEY,
                                null), controller.configStore.getString(
                                StorageKey.STRING_SECRETKEY,
                                null));

                        AppState.getInstance().restarting.getAndSet(false);
                        controller.onResume(null);
                      }
                    }
                    if (onFailure != null) {
                      onFailure.run();
                    }
                  }
                });
              }
              break;
            default:
              throw new IllegalStateException("Unexpected value: " + message.event);
          }
          // Reached only when a case ends with break. Every early return and every exception skips
          // it.
          controller.sdkContext.onEventHandled();
        } catch (DomainException e) {
          AbxLog.w(this.message.event + "\n" + String.format("초기화전에 호출되었습니다. 하지만 초기화 이후 안전하게 처리됩니다. 메시지 : %s", e.toString()), true);
          return;
        }
      } catch (Exception e) {
        AbxLog.e(String.format("메시지를 처리하는 도중 에러가 발생했습니다. 해당 메시지는 무시합니다. 메시지 : %s, 에러내용 : %s", this.message.event.toString(), e.toString()), true);
        AbxLog.e(Arrays.toString(e.getStackTrace()), true);
      }


    }
  }

  enum SdkEvent {
    CHANGE_ABX_CONTEXT,
    INITIALIZE,
    SAVE_USER_PROPERTY,
    SAVE_USER_PROPERTY_WITHOUT_EVENT,
    LOG_EVENT,
    ON_RESUME,
    ON_PAUSE,
    DEEPLINK,
    DEEPLINK_WITH_INTENT,
    GDPR_FORGET_ME,
    PUT_DATA_REGISTRY,
    RUN_IN_BACKGROUND_IN_ORDER,
    RUN_IN_BACKGROUND_WITHOUT_ORDER,
    DELETE_USER_DATA_AND_STOP_SDK,
    RESTART_SDK
  }

  /**
   * Holds the event and its raw arguments untyped; each switch case gives them their types.
   */
  final static class EventMessage {
    SdkEvent event;
    Object[] args;

    EventMessage(SdkEvent event, Object... args) {
      this.event = event;
      this.args = args;
    }
  }

  final static class InstanceHolder {
    static final SdkController instance = new SdkController();
  }
}
