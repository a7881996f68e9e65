/*
 * Checks restartSDK after an accepted delete. StubServer refuses the first restart and accepts the
 * second. After the accepted restart, the SDK state is ACTIVE, the context is SessionObserver and
 * events flow again. The restart body and the last event post both carry the set advertising id
 * and a uuid.
 */
package io.selvedex.sdk.configuration;

import static org.junit.Assert.*;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;

import io.selvedex.sdk.StubServer;
import io.selvedex.sdk.datasync.DataRegistry;
import io.selvedex.sdk.domain.payload.ResultCode;
import io.selvedex.sdk.utils.EnvironmentUtils;

import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * After a delete, a refused restart leaves RESTART_FAILED and runs onFail; an accepted one makes the SDK active and
 * sending, and its request and later events still carry the device's ids.
 */
@RunWith(RobolectricTestRunner.class)
public class RestartSdkTest {
    @Test
    public void restartAfterDeleteMakesTheSdkSendAgain() throws Exception {
        try (StubServer stub = new StubServer()) {
            // Set before start, so the ids sent later can be checked against it.
            AdvertisingIdClient.setAdvertisingId("5d0c1e7a-0000-4c2b-9f00-000000000015", false);
            stub.startSdk(RuntimeEnvironment.getApplication(), "restartappkey000000001", "restartsecret000000002");
            StubServer.resume();
            CoreWrapper.setTimeInterval(300);
            DataRegistry prefs = SdkController.getInstance().getConfigStore();
            AtomicInteger succeeded = new AtomicInteger();
            AtomicInteger failed = new AtomicInteger();
            // Null callbacks are passed; the stub has no failure set, so the delete is accepted.
            CoreWrapper.deleteUserDataAndStopSDK("user-1", null, null);
            stub.await("/user", got -> got.size() >= 1);
            Thread.sleep(300);
            assertEquals(ResultCode.DELETE_SYNCED, EnvironmentUtils.getSdkState(prefs));
            // Without a count, the test relies on this making the next /user request fail.
            stub.call("POST", "/_fail?path=/user&status=500");
            CoreWrapper.restartSDK("user-1", succeeded::incrementAndGet, failed::incrementAndGet);
            stub.await("/user", got -> got.size() >= 2);
            Thread.sleep(300);
            assertEquals(1, failed.get());
            assertEquals(ResultCode.RESTART_FAILED, EnvironmentUtils.getSdkState(prefs));
            // The second restart is accepted, which puts the SDK back to ACTIVE.
            CoreWrapper.restartSDK("user-1", succeeded::incrementAndGet, failed::incrementAndGet);
            List<JSONObject> requests = stub.await("/user", got -> got.size() >= 3);
            Thread.sleep(300);
            assertEquals(200, requests.get(2).getInt("status"));
            assertEquals(1, succeeded.get());
            assertEquals(ResultCode.ACTIVE, EnvironmentUtils.getSdkState(prefs));
            assertTrue(SdkController.getInstance().sdkContext instanceof SessionObserver);
            CoreWrapper.event("after_restart");
            stub.await("/events", got -> got.toString().contains("after_restart"));
            assertTrue(stub.eventNames().contains("after_restart"));
            JSONObject restartIds = requests.get(2).getJSONObject("body").getJSONObject("identity");
            List<JSONObject> posts = stub.received("/events");
            // Identity from the last /events post, the one that went out after the restart.
            JSONObject eventIds = posts.get(posts.size() - 1).getJSONObject("body").getJSONObject("common").getJSONObject("identity");
            // Both identities must carry the same advertising id and a non-null uuid, so the
            // delete did not drop the device ids.
            for (JSONObject ids : new JSONObject[] {restartIds, eventIds}) {
                assertEquals("5d0c1e7a-0000-4c2b-9f00-000000000015", ids.getString("adid"));
                assertFalse(ids.isNull("uuid"));
            }
        }
    }
}
