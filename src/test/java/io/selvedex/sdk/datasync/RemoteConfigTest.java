/*
 * Queues two answers for the config file on the stub's /_fail control path, a 503 and then a 200
 * with a body. The test then checks that the SDK retries after the refusal, stores
 * property_key_max, and drops events on the blocked list while sending others. The stub serves
 * queued answers in order, so the first GET sees the 503 and the second the config.
 */
package io.selvedex.sdk.datasync;

import static org.junit.Assert.*;

import android.content.Context;

import io.selvedex.sdk.StubServer;
import io.selvedex.sdk.configuration.CoreWrapper;

import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The config fetched at start, refused once and retried, stores its values and drops blocked events. */
@RunWith(RobolectricTestRunner.class)
public class RemoteConfigTest {
    @Test
    public void configIsRetriedStoredAndBlockedEventsAreDropped() throws Exception {
        try (StubServer stub = new StubServer()) {
            Context context = RuntimeEnvironment.getApplication();
            stub.call("POST", "/_fail?path=config.json&status=503");
            stub.call("POST", "/_fail?path=config.json&status=200", "{\"selvedex_pause\":0,\"selvedex_all_stop\":0,"
                    + "\"in_app_message_active\":1,\"blocked_evtlist\":[\"hidden\"],\"property_key_max\":7}");
            stub.startSdk(context, "configappkey0000000001", "configsecret0000000002");
            StubServer.resume();
            // Waiting for two GETs covers the refused fetch and the retry that follows it.
            List<JSONObject> gets = stub.await("/config/", got -> got.size() >= 2);
            assertEquals(503, gets.get(0).getInt("status"));
            assertEquals("GET", gets.get(1).getString("method"));
            assertEquals(200, gets.get(1).getInt("status"));
            Thread.sleep(500); // the answer is stored after the stub records it
            assertEquals(7, CoreWrapper.getPropertyMaxSize());
            CoreWrapper.setTimeInterval(300);
            CoreWrapper.event("hidden");
            CoreWrapper.event("shown");
            // The wait ends on shown; hidden, logged just before it, must not appear in any post
            // by then.
            stub.await("/events", got -> got.toString().contains("\"shown\""));
            assertTrue(stub.eventNames().contains("shown"));
            assertFalse(stub.eventNames().contains("hidden"));
            assertFalse(CoreWrapper.isSelvedexPause());
            assertFalse(CoreWrapper.isSelvedexAllStop());
        }
    }
}
