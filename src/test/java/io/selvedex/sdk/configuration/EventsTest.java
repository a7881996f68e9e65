/*
 * Exercises event posting through CoreWrapper against StubServer. It checks that both background
 * runners run their tasks. It then posts a custom event, an abx event and a paged abx event, and
 * lets the upload timer send them.
 */
package io.selvedex.sdk.configuration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import io.selvedex.sdk.StubServer;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Through CoreWrapper: custom and abx events, paged events, upload timer and background runs. */
@RunWith(RobolectricTestRunner.class)
public class EventsTest {
    @Test
    public void eventsReachTheServerWithTheirProperties() throws Exception {
        try (StubServer stub = new StubServer()) {
            stub.startSdk(RuntimeEnvironment.getApplication(), "customappkey0000000001", "customsecret0000000002");
            // A count of 100 keeps the few events below from reaching the send threshold.
            CoreWrapper.setCountInterval(100);
            StubServer.resume();
            // Counts down once per runner; the five-second await fails if either task does not
            // run.
            CountDownLatch ran = new CountDownLatch(2);
            CoreWrapper.runInBackGroundInOrder(ran::countDown);
            CoreWrapper.runInBackGroundWithoutOrder(ran::countDown);
            assertTrue(ran.await(5, TimeUnit.SECONDS));

            CoreWrapper.event("add_to_cart", new JSONObject().put("sku", "A-1"));
            CoreWrapper.postAbxEvent("login", new JSONObject().put("method", "email"));
            List<JSONObject> pages = new ArrayList<>();
            pages.add(new JSONObject().put("row", 1));
            pages.add(new JSONObject().put("row", 2));
            // Each JSONObject in the list becomes its own view_list event, with a page number
            // added.
            CoreWrapper.postSameAbxEvent("view_list", pages);
            // Neither the count nor a session edge sends them: the upload timer does.
            CoreWrapper.setTimeInterval(500);

            // The upload timer can send the events in more than one post, so the test waits until
            // both pages have arrived in any of them.
            stub.await("/events", got -> StubServer.events(got, "view_list").size() == 2);
            List<JSONObject> posts = stub.received("/events");
            assertEquals("A-1", StubServer.events(posts, "add_to_cart").get(0).getJSONObject("param").getString("sku"));
            JSONObject login = StubServer.events(posts, "login").get(0);
            assertEquals("abx", login.getString("group"));
            assertEquals("email", login.getJSONObject("param").getString("method"));
            List<JSONObject> viewed = StubServer.events(posts, "view_list");
            // The second page carries abx:page as "long:2" next to its own row value.
            assertEquals("long:2", viewed.get(1).getJSONObject("param").getString("abx:page"));
            assertEquals(2, viewed.get(1).getJSONObject("param").getInt("row"));
        }
    }
}
