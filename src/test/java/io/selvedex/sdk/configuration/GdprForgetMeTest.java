/*
 * Checks gdprForgetMe against StubServer. The first erasure request is refused, which sets
 * forget-me locally but leaves it unsynced. A second call is accepted and marks it synced, and no
 * event post follows.
 */
package io.selvedex.sdk.configuration;

import static org.junit.Assert.*;

import io.selvedex.sdk.StubServer;

import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Forget-me sends the erasure request (refused, then accepted) and nothing is sent after. */
@RunWith(RobolectricTestRunner.class)
public class GdprForgetMeTest {
    @Test
    public void erasureReachesTheServerAndTrackingStops() throws Exception {
        try (StubServer stub = new StubServer()) {
            stub.startSdk(RuntimeEnvironment.getApplication(), "gdprappkey000000000001", "gdprsecret000000000002");
            StubServer.resume();
            CoreWrapper.setTimeInterval(300);
            CoreWrapper.event("before");
            stub.await("/events", got -> got.toString().contains("\"before\""));
            assertFalse(CoreWrapper.isGdprForgetMe());
            // Post count before forget-me; it must not grow afterwards.
            int posts = stub.received("/events").size();
            // Makes the stub answer 500 on the erasure path.
            stub.call("POST", "/_fail?path=/opengdpr_requests&status=500");
            CoreWrapper.gdprForgetMe();
            stub.await("/opengdpr_requests", got -> got.size() >= 1);
            Thread.sleep(300);
            // Forget-me is set locally even though the server refused the request.
            assertTrue(CoreWrapper.isGdprForgetMe());
            assertFalse(CoreWrapper.isGdprForgetMeSync());
            // Calling again sends the erasure request anew, and the stub now accepts it.
            CoreWrapper.gdprForgetMe();
            List<JSONObject> requests = stub.await("/opengdpr_requests", got -> got.size() >= 2);
            assertEquals(200, requests.get(1).getInt("status"));
            assertEquals("erasure", requests.get(1).getJSONObject("body").getString("subject_request_type"));
            Thread.sleep(300);
            assertTrue(CoreWrapper.isGdprForgetMeSync());
            CoreWrapper.event("after");
            Thread.sleep(1500);
            assertFalse(stub.eventNames().contains("after"));
            // Equal counts show that no /events post at all went out after forget-me, not just
            // none with "after" in it.
            assertEquals(posts, stub.received("/events").size());
        }
    }
}
