/*
 * Drives the start_session and end_session lifecycle and writes its ids, times and sent flag to
 * storage, which the constructor reads back. startSession acts only while AppState.started is
 * false: it creates a new id and sends start_session with the open type and the gap since the last
 * end. endSession stamps the end time and arms a one-minute timer whose task calls
 * finishEndSession, which sends end_session once and clears started. Cancelling that timer before
 * it fires leaves started true, so the existing session continues and a following startSession
 * call returns early.
 */
package io.selvedex.sdk.component.session;

import io.selvedex.sdk.component.DeeplinkValidator;
import io.selvedex.sdk.component.IObserver;
import io.selvedex.sdk.component.V1Migrator;
import io.selvedex.sdk.core.AppState;
import io.selvedex.sdk.datasync.DataRegistry;
import io.selvedex.sdk.storage.SettingValue;
import io.selvedex.sdk.storage.StorageKey;
import io.selvedex.sdk.domain.ActivityTracker;
import io.selvedex.sdk.domain.payload.Event;
import io.selvedex.sdk.utils.CommonUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

public final class SessionManager {

    public String sessionId;
    public String endSessionId;
    public Timer endSessionTimer;
    public DeeplinkValidator deeplinkValidator;
    public DataRegistry storage;
    public InstallInfoCollector installInfoCollector;
    public List observers;
    public V1Migrator v1Migrator;
    private ActivityTracker activityTracker;
    private long sessionCreatedTime;
    private long sessionEndTime;
    /**
     * True once end_session has been sent for the current session; finishEndSession checks it and
     * startSession resets it.
     */
    private boolean endSessionSent;

    public SessionManager(final DataRegistry storage, final InstallInfoCollector installInfoCollector, final ActivityTracker activityTracker, final DeeplinkValidator deeplinkValidator, final V1Migrator v1Migrator) {
        this.storage = storage;
        this.installInfoCollector = installInfoCollector;
        this.activityTracker = activityTracker;
        this.deeplinkValidator = deeplinkValidator;
        this.v1Migrator = v1Migrator;
        this.observers = new ArrayList();

        this.sessionId = storage.getString(StorageKey.STRING_LAST_CREATED_SESSION_ID, null);
        this.endSessionId = storage.getString(StorageKey.STRING_LAST_END_SESSION_ID, null);
        this.sessionCreatedTime = storage.getLong(StorageKey.LONG_LAST_SESSION_CREATED_TIME, 0L);
        this.sessionEndTime = storage.getLong(StorageKey.LONG_LAST_SESSION_END_TIME, 0L);
        this.endSessionSent = storage.getFlag(StorageKey.BOOLEAN_IS_END_SESSION_SENT_LAST);
        this.endSessionTimer = null;
    }

    private void notifyObservers(final Event event) {
        for (final Object observer : this.observers) {
            ((IObserver)observer).update(event);
        }
    }

    public void endSession() {
        // Drops any earlier pending end, so a repeated endSession leaves only the latest timer and
        // end time.
        cancelEndSessionTimer();
        this.sessionEndTime = System.currentTimeMillis();
        this.storage.putUnit(new SettingValue(StorageKey.LONG_LAST_SESSION_END_TIME, this.sessionEndTime, 5, SessionManager.class.getName(), true));
        // Duration is taken here, after the end time is set: a session created at 1,000 and ended
        // at 61,000 gives 60,000 ms.
        final Event event = new Event("abx", "end_session", this.getSessionDuration(), CommonUtils.getCurrentUTCInDBFormat());

        // end_session is only sent if no new session cancels the timer within one minute
        endSessionTimer = new Timer();
        endSessionTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                Timer timer = endSessionTimer;
                // The field is read again because cancelEndSessionTimer may have cleared it after
                // this task began; in that case the end is not finished.
                if (timer != null) {
                    timer.cancel();
                    endSessionTimer = null;
                    finishEndSession(event);
                    storage.save();
                }
            }
        }, 1 * 60 * 1000);
    }

    public void finishEndSession(final Event event) {
        // Prevents a second end_session for a session whose end was already sent, including a
        // session restored from storage as already sent.
        if (this.endSessionSent) {
            return;
        }

        this.endSessionId = this.sessionId;
        this.storage.putUnit(new SettingValue(StorageKey.STRING_LAST_END_SESSION_ID, this.endSessionId, 5, SessionManager.class.getName(), true));
        notifyObservers(event);

        AppState.getInstance().started.getAndSet(false);
        this.endSessionSent = true;
        this.storage.putUnit(new SettingValue(StorageKey.BOOLEAN_IS_END_SESSION_SENT_LAST, true, 5, SessionManager.class.getName(), true));
    }

    public void startSession(final String openType, final Map map) {
        // A session that is already started is kept as it is; started only becomes false in
        // finishEndSession.
        if (AppState.getInstance().started.get()) {
            return;
        }

        this.sessionId = CommonUtils.randomUUIDWithCurrentTime();
        this.storage.putUnit(new SettingValue(StorageKey.STRING_LAST_CREATED_SESSION_ID, this.sessionId, 5, SessionManager.class.getName(), true));

        this.sessionCreatedTime = System.currentTimeMillis();
        this.storage.putUnit(new SettingValue(StorageKey.LONG_LAST_SESSION_CREATED_TIME, this.sessionCreatedTime, 5, SessionManager.class.getName(), true));
        this.activityTracker.scheduleFrequencyReset();

        //In-App Message Expire Time Check
        final int minutesToExpiry = this.storage.getInt(StorageKey.INT_IN_APP_MESSAGE_MINUTES_TO_EXPIRY, -1);
        final long lastResponseTime = this.storage.getLong(StorageKey.LONG_IN_APP_MESSAGE_LAST_RESPONSE_TIME, -1);

        if (minutesToExpiry == -1 || lastResponseTime == -1 || (lastResponseTime + minutesToExpiry * 60 * 1000L) < System.currentTimeMillis()) {
            this.activityTracker.fetchInAppMessages();
        }

        // A supplied map is used directly, so the caller's own map gains the abx:open_type entry.
        final Map hashMap = (null == map) ? new HashMap() : map;
        hashMap.put("abx:open_type", openType);

        // A stored end time of 0 means no session has ended, giving a gap of 0; ending at E and
        // starting 90,000 ms later gives a gap of 90,000.
        final long sessionGap = (this.sessionEndTime != 0L) ? (System.currentTimeMillis() - this.sessionEndTime) : 0L;
        final Event event = new Event("abx", "start_session", CommonUtils.parseValueWithDataType(hashMap, CommonUtils.FixType.PREFIX), sessionGap, 0L);
        // openType must be non-null here. first_open and deeplink_open also record this event id
        // as the last open id; other open types record no id.
        if (openType.equals("first_open")) {
            this.storage.putUnit(new SettingValue(StorageKey.STRING_LAST_FIRSTOPEN_ID, event.eventId, 5, SessionManager.class.getName(), true));
            this.storage.putUnit(new SettingValue(StorageKey.STRING_LAST_OPEN_ID, event.eventId, 5, SessionManager.class.getName(), true));
        } else if (openType.equals("deeplink_open")) {
            this.storage.putUnit(new SettingValue(StorageKey.STRING_LAST_DEEPLINK_ID, event.eventId, 5, SessionManager.class.getName(), true));
            this.storage.putUnit(new SettingValue(StorageKey.STRING_LAST_OPEN_ID, event.eventId, 5, SessionManager.class.getName(), true));
        }
        notifyObservers(event);

        AppState.getInstance().started.getAndSet(true);
        this.endSessionSent = false;
        this.storage.putUnit(new SettingValue(StorageKey.BOOLEAN_IS_END_SESSION_SENT_LAST, false, 5, SessionManager.class.getName(), true));
    }

    public long getSessionDuration() {
        return this.sessionEndTime - this.sessionCreatedTime;
    }

    public void cancelEndSessionTimer() {
        if (this.endSessionTimer != null) {
            this.endSessionTimer.cancel();
            this.endSessionTimer = null;
        }
    }
}
