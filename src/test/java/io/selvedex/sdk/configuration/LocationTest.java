/*
 * Checks that a set location goes with later events only while location listening is on. Two
 * events are posted around the setting change, and the upload timer sends them to StubServer.
 */
package io.selvedex.sdk.configuration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import io.selvedex.sdk.StubServer;

import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The location goes with later events, and not once listening is off. */
@RunWith(RobolectricTestRunner.class)
public class LocationTest {
    @Test
    public void locationFollowsTheListeningSetting() throws Exception {
        try (StubServer stub = new StubServer()) {
            stub.startSdk(RuntimeEnvironment.getApplication(), "placeappkey00000000001", "placesecret00000000002");
            StubServer.resume();
            // Set before "here", so that event is the one expected to carry it.
            CoreWrapper.setLocation(37.5, 127.25);
            CoreWrapper.event("here");
            // Turned off before "hidden", which must then go without a location.
            CoreWrapper.setEnableLocationListening(false);
            CoreWrapper.event("hidden");
            // The timer sends both events without other triggers.
            CoreWrapper.setTimeInterval(500);

            stub.await("/events", got -> !StubServer.events(got, "hidden").isEmpty());
            List<JSONObject> posts = stub.received("/events");
            JSONObject here = StubServer.events(posts, "here").get(0).getJSONObject("location");
            assertEquals(37.5, here.getDouble("lat"), 0);
            assertEquals(127.25, here.getDouble("lng"), 0);
            assertTrue(StubServer.events(posts, "hidden").get(0).isNull("location"));
        }
    }
}
