/*
 * Follows one device through two sessions against the stub. The first resume sends a first_open
 * start, and a pause sends end_session once the pause timer passes. The second resume sends a
 * basic_open start along with the daily_first_open that a faked earlier date makes due. The
 * default time zone is set before the SDK starts, so every local date the SDK computes comes from
 * that zone, and the final checks read the stored date back to show it is the device's local day.
 */
package io.selvedex.sdk.configuration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import io.selvedex.sdk.StubServer;
import io.selvedex.sdk.storage.SettingValue;
import io.selvedex.sdk.storage.StorageKey;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** first_open on the first run, end_session after the pause timer, daily_first_open, basic_open after. */
@RunWith(RobolectricTestRunner.class)
public class SessionTest {
    @Test
    public void sessionsOpenEndAndReopen() throws Exception {
        // A zone whose short name is no zone id ("LINT") or names another zone ("SST": +11 for -11),
        // picked so that the two give different dates now.
        boolean lateUtc = java.time.OffsetDateTime.now(java.time.ZoneOffset.UTC).getHour() >= 10;
        // Kiritimati is UTC+14 and Pago Pago UTC-11, so the local date always differs from the UTC
        // date: at 15:00 UTC it is already 05:00 the next day in Kiritimati, and at 03:00 UTC it
        // is still 16:00 the day before in Pago Pago.
        TimeZone.setDefault(TimeZone.getTimeZone(lateUtc ? "Pacific/Kiritimati" : "Pacific/Pago_Pago"));
        try (StubServer stub = new StubServer()) {
            stub.startSdk(RuntimeEnvironment.getApplication(), "sessionappkey000000001", "sessionsecret000000002");
            StubServer.resume();
            assertTrue(CoreWrapper.inForeground());
            stub.await("/events", got -> !got.isEmpty());
            // As a run on an earlier day leaves it, so the next daily check sees a new day.
            SdkController.getInstance().getConfigStore().putUnit(
                    new SettingValue(StorageKey.STRING_DAILY_FIRST_OPEN_PREV_DATE, "20260101", 5, "test", true));
            // The daily check runs a minute after the resume; the session ends a minute after the pause.
            Thread.sleep(1000);
            CoreWrapper.onPause();
            assertFalse(CoreWrapper.inForeground());

            // The end of a session goes out once the app has stayed away for the pause timer (a minute).
            Thread.sleep(57000);
            stub.await("/events", got -> StubServer.events(got, "end_session").size() == 1);
            assertTrue(stub.eventNames().toString(), stub.eventNames().contains("end_session"));

            // The day's daily_first_open, queued while the first session ran, goes out by the latest
            // with the next session's start.
            StubServer.resume();
            stub.await("/events", got -> openTypes(got).size() == 2 && !StubServer.events(got, "daily_first_open").isEmpty());
            List<String> names = stub.eventNames();
            assertTrue(names.toString(), names.contains("daily_first_open"));
            // The day is the device's own.
            assertEquals(new SimpleDateFormat("yyyyMMdd", Locale.US).format(new Date()), SdkController.getInstance()
                    .getConfigStore().getString(StorageKey.STRING_DAILY_FIRST_OPEN_PREV_DATE, null));
            // Across every post the stub received, exactly two session starts exist, first the
            // first_open and then the basic_open.
            assertEquals(List.of("string:first_open", "string:basic_open"), openTypes(stub.received("/events")));
        }
    }

    /**
     * Collects the open_type param of every start_session across the given posts, in the order
     * posted, so a run with one first_open and one basic_open reads as a two-item list.
     */
    private static List<String> openTypes(List<JSONObject> posts) {
        List<String> types = new java.util.ArrayList<>();
        for (JSONObject start : StubServer.events(posts, "start_session")) {
            types.add(start.optJSONObject("param").optString("abx:open_type"));
        }
        return types;
    }
}
