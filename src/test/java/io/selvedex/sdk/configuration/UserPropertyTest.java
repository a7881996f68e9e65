/*
 * Sets user properties and a ci object through the public wrapper, then overfills the property set
 * with 120 keys. It checks that storage stops at the 100-key limit, that the login id is
 * recognised, that both announcing saves send user_property_changed, and that clearing empties the
 * store. StubServer.drain lets the SDK's queued saves finish before each check of stored state.
 */
package io.selvedex.sdk.configuration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import io.selvedex.sdk.StubServer;

import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** User properties stored up to the key limit, attached to events, changes announced. */
@RunWith(RobolectricTestRunner.class)
public class UserPropertyTest {
    @Test
    public void propertiesAreKeptLimitedAndSentWithEvents() throws Exception {
        try (StubServer stub = new StubServer()) {
            stub.startSdk(RuntimeEnvironment.getApplication(), "propsappkey00000000001", "propssecret00000000002");
            StubServer.resume();
            stub.await("/events", got -> !got.isEmpty());

            CoreWrapper.saveUserProperty(new JSONObject().put("user_id", "u1").put("level", 5));
            CoreWrapper.saveCi(new JSONObject().put("grade", "vip"));
            StubServer.drain();
            JSONObject many = new JSONObject();
            for (int i = 0; i < 120; i++) {
                many.put("k" + i, i);
            }
            // With user_id and level already stored, these 120 keys would make 122; the store
            // keeps 100, the value getPropertyMaxSize reports, and this save adds no change event.
            CoreWrapper.saveUserPropertyWithoutEvent(many);
            StubServer.drain();
            assertEquals(100, CoreWrapper.getPropertyMaxSize());
            assertEquals(100, CoreWrapper.getCurrentUserPropertyModel().values.size());
            assertTrue(CoreWrapper.isLoginIdExist("u1"));
            assertFalse(CoreWrapper.isLoginIdExist("u2"));

            CoreWrapper.setTimeInterval(500);
            stub.await("/events", got -> StubServer.events(got, "user_property_changed").size() == 2);
            List<JSONObject> changed = StubServer.events(stub.received("/events"), "user_property_changed");
            assertEquals(2, changed.size());
            // The second change event carries the merged state: the user properties from the first
            // save and the ci from the second, each key prefixed with c: and each value with its
            // type.
            assertEquals("string:u1", changed.get(1).getJSONObject("user_properties").getString("c:user_id"));
            assertEquals("string:vip", changed.get(1).getJSONObject("ci").getString("c:grade"));

            CoreWrapper.clearUserProperties();
            StubServer.drain();
            assertTrue(CoreWrapper.getCurrentUserPropertyModel().values.isEmpty());
        }
    }
}
