/*
 * Checks deleteUserDataAndStopSDK. StubServer refuses the first two /user requests, and each
 * refusal must call onFail once and leave DELETE_FAILED. The third call is accepted: it wipes the
 * first-open id, keeps the app key, sets forget-me, calls onSuccess and stops event sending.
 */
package io.selvedex.sdk.configuration;

import static org.junit.Assert.*;

import io.selvedex.sdk.StubServer;
import io.selvedex.sdk.datasync.DataRegistry;
import io.selvedex.sdk.domain.payload.ResultCode;
import io.selvedex.sdk.storage.StorageKey;
import io.selvedex.sdk.utils.EnvironmentUtils;

import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** A refused delete keeps the failed state and runs onFail; an accepted one wipes, stops and runs onSuccess. */
@RunWith(RobolectricTestRunner.class)
public class DeleteUserDataTest {
    @Test
    public void deleteWipesLocalDataAndStopsTheSdk() throws Exception {
        try (StubServer stub = new StubServer()) {
            stub.startSdk(RuntimeEnvironment.getApplication(), "deleteappkey0000000001", "deletesecret0000000002");
            StubServer.resume();
            // A 300 ms upload timer makes the "before" event go out without other triggers.
            CoreWrapper.setTimeInterval(300);
            CoreWrapper.event("before");
            stub.await("/events", got -> got.toString().contains("\"before\""));
            DataRegistry prefs = SdkController.getInstance().getConfigStore();
            // A first-open id exists before the delete, so its later absence shows the wipe.
            assertNotNull(prefs.getString(StorageKey.STRING_LAST_FIRSTOPEN_ID, null));
            AtomicInteger succeeded = new AtomicInteger();
            AtomicInteger failed = new AtomicInteger();
            // count=2 makes the stub answer 500 to the next two /user requests only.
            stub.call("POST", "/_fail?path=/user&status=500&count=2");
            for (int i = 1; i <= 2; i++) {
                int sent = i;
                CoreWrapper.deleteUserDataAndStopSDK("user-1", succeeded::incrementAndGet, failed::incrementAndGet);
                stub.await("/user", got -> got.size() >= sent);
                // The wait lets the callback and state change finish after the stub has seen the
                // request.
                Thread.sleep(300);
                assertEquals(i, failed.get());
                assertEquals(ResultCode.DELETE_FAILED, EnvironmentUtils.getSdkState(prefs));
            }
            // After the refused deletes the SDK context is already DisabledContext, so a failed
            // delete still stops tracking.
            assertTrue(SdkController.getInstance().sdkContext instanceof DisabledContext);
            CoreWrapper.deleteUserDataAndStopSDK("user-1", succeeded::incrementAndGet, failed::incrementAndGet);
            List<JSONObject> requests = stub.await("/user", got -> got.size() >= 3);
            Thread.sleep(300);
            assertEquals(200, requests.get(2).getInt("status"));
            assertEquals("delete", requests.get(2).getJSONObject("body").getString("type"));
            assertEquals(1, succeeded.get());
            assertEquals(ResultCode.DELETE_SYNCED, EnvironmentUtils.getSdkState(prefs));
            assertNull(prefs.getString(StorageKey.STRING_LAST_FIRSTOPEN_ID, null));
            // The app key survives the wipe, so the SDK stays configured for this app.
            assertEquals("deleteappkey0000000001", prefs.getString(StorageKey.STRING_APPKEY, null));
            assertTrue(CoreWrapper.isGdprForgetMe());
            CoreWrapper.event("after");
            // A 1.5 s wait, well past the 300 ms timer, gives "after" time to be sent if the stop
            // did not hold.
            Thread.sleep(1500);
            assertFalse(stub.eventNames().contains("after"));
        }
    }
}
