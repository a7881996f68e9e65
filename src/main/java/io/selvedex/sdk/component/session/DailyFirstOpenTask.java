/*
 * Runs a repeating check that notices when the local calendar day changes and sends a
 * daily_first_open event to the manager's observers. Each run reloads the stored previous date and
 * compares it with today's yyyyMMdd string. On a change it stores the new date and a pending flag,
 * then runs ShutdownAction. The event waits until the session is started, so a day change seen
 * while no session runs is delivered on a later run. The run then refetches in-app messages once
 * the stored expiry has passed, and any exception is logged and ends the run.
 */
package io.selvedex.sdk.component.session;

import io.selvedex.sdk.component.AbxLog;
import io.selvedex.sdk.core.AppState;
import io.selvedex.sdk.storage.SettingValue;
import io.selvedex.sdk.storage.StorageKey;
import io.selvedex.sdk.domain.action.ShutdownAction;
import io.selvedex.sdk.domain.payload.Event;
import io.selvedex.sdk.utils.CommonUtils;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.TimerTask;

public final class DailyFirstOpenTask extends TimerTask {

    final DailyFirstOpenManager owner;

    public DailyFirstOpenTask(final DailyFirstOpenManager owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        final DailyFirstOpenManager manager = this.owner;
        // Nothing is read or written while paused or fully stopped, so a day change that happens
        // then is only detected on a later run.
        if (AppState.getInstance().paused.get() || AppState.getInstance().allStopped.get()) {
            return;
        }
        try {
            manager.prevDate = manager.storage.getString(StorageKey.STRING_DAILY_FIRST_OPEN_PREV_DATE, null);
            // The date is computed in the device's zone.
            SimpleDateFormat dateFormatter = new SimpleDateFormat("yyyyMMdd", Locale.US);
            dateFormatter.setTimeZone(TimeZone.getDefault());
            final String nowDate = dateFormatter.format(new Date());
            String prevDate = manager.prevDate;
            if (manager.firstOpenEventPending == null) {
                if (manager.storage.getString(StorageKey.STRING_SEND_DAILY_FIRST_OPEN_EVT, null) == null) {
                    manager.firstOpenEventPending = false;
                }
                else {
                    // Boolean.valueOf yields true only for the string "true" in any letter case,
                    // so any other stored text reads as false.
                    manager.firstOpenEventPending = Boolean.valueOf(manager.storage.getString(StorageKey.STRING_SEND_DAILY_FIRST_OPEN_EVT, null));
                }
            }
            if (CommonUtils.isNullOrEmpty(prevDate)) {
                // On a first run with no stored date, today is recorded and treated as already
                // seen, so no event fires on that run.
                manager.storage.putUnit(new SettingValue(StorageKey.STRING_DAILY_FIRST_OPEN_PREV_DATE, nowDate, 5, manager.getClass().getName(), true));
                manager.prevDate = nowDate;
                prevDate = nowDate;
            }
            AbxLog.i("Daily First Open... NOW : " + nowDate + " , PREV : " + prevDate, true);
            if (!prevDate.equals(nowDate)) {
                manager.storage.putUnit(new SettingValue(StorageKey.STRING_ABX_NOTIFICATION_ID, "", 5, manager.getClass().getName(), true));
                manager.storage.putUnit(new SettingValue(StorageKey.STRING_DAILY_FIRST_OPEN_PREV_DATE, nowDate, 5, manager.getClass().getName(), true));
                manager.firstOpenEventPending = true;
                manager.storage.putUnit(new SettingValue(StorageKey.STRING_SEND_DAILY_FIRST_OPEN_EVT, manager.firstOpenEventPending.toString(), 5, manager.getClass().getName(), true));
                new ShutdownAction(manager.activityTracker).execute();
            }
            // The flag is cleared and stored even when events are blocked, so a blocked event is
            // dropped rather than held for later.
            if (AppState.getInstance().started.get() && manager.firstOpenEventPending) {
                manager.firstOpenEventPending = false;
                manager.storage.putUnit(new SettingValue(StorageKey.STRING_SEND_DAILY_FIRST_OPEN_EVT, manager.firstOpenEventPending.toString(), 5, manager.getClass().getName(), true));
                if (!AppState.getInstance().eventsBlocked.get()) {
                    manager.notifyObservers(new Event("abx", "daily_first_open", null, 0L, 0L));
                }
            }
            manager.prevDate = nowDate;

            //In-App Message Expire Time Check
            final int minutesToExpiry = manager.storage.getInt(StorageKey.INT_IN_APP_MESSAGE_MINUTES_TO_EXPIRY, -1);
            final long lastResponseTime = manager.storage.getLong(StorageKey.LONG_IN_APP_MESSAGE_LAST_RESPONSE_TIME, -1);

            // A missing value (-1) forces a fetch. Otherwise, with 30 minutes and a last response
            // at T, a fetch happens once T + 1,800,000 ms is earlier than now.
            if (minutesToExpiry == -1 || lastResponseTime == -1 || (lastResponseTime + minutesToExpiry * 60 * 1000L) < System.currentTimeMillis()) {
                manager.activityTracker.fetchInAppMessages();
            }
        }
        catch (Exception e) {
            AbxLog.e(Arrays.toString(e.getStackTrace()), true);
        }
    }
}
