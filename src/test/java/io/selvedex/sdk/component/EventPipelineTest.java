/*
 * Drives the event path end to end against the stub. Components are built by hand instead of
 * through the SDK start, and the keys are stored directly. Events are then logged through
 * ActivityTracker and read back from the stub's records. The test checks count-based batching on
 * pause, and that a package refused with 503 is kept and sent again by the next flush.
 */
package io.selvedex.sdk.component;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import io.selvedex.sdk.StubServer;
import io.selvedex.sdk.domain.ActivityTracker;
import io.selvedex.sdk.domain.ApiEndpoints;
import io.selvedex.sdk.domain.payload.Event;
import io.selvedex.sdk.storage.SettingValue;
import io.selvedex.sdk.storage.StorageKey;
import io.selvedex.sdk.utils.EnvironmentUtils;

import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Events recorded through the domain's builders and queues reach the back end. */
@RunWith(RobolectricTestRunner.class)
public class EventPipelineTest {
    /**
     * Shared by all tests in the class; it is started once before them and stopped after them.
     */
    private static StubServer stub;

    @BeforeClass
    public static void startStub() throws Exception {
        stub = new StubServer();
    }

    @AfterClass
    public static void stopStub() {
        stub.close();
    }

    @Test
    public void eventsUploadByCountAndByFlushAndAFailedPackageIsKept() throws Exception {
        // Clears the stub's records so that the request counts below start at zero.
        stub.call("POST", "/_reset");
        Context context = RuntimeEnvironment.getApplication();
        stub.pointAppAtMe(context);
        // Endpoints must point at the stub before any component sends.
        ApiEndpoints.applyDevState(EnvironmentUtils.getDevState(context));
        ComponentContainer components = new ComponentContainer();
        components.setContext(context);
        components.initComponents();
        // The keys go straight into the registry, because no SDK initialize runs in this test.
        components.getDataRegistry().putUnit(new SettingValue(StorageKey.STRING_APPKEY, "pipelineappkey00000001", 5, "test", false));
        components.getDataRegistry().putUnit(new SettingValue(StorageKey.STRING_SECRETKEY, "pipelinesecret00000002", 5, "test", false));
        ActivityTracker domain = components.getActivityTracker();

        // 20 events make two packages of 10; with a count of 20 both go at the next check.
        UploadSchedulerHolder.getInstance().uploadCount = 20;
        for (int i = 0; i < 20; i++) {
            domain.logEvent(new Event("custom", "tap_" + i, Map.of("n", "long:" + i), 0, 0));
        }
        // The assertions right after this call expect both packages to have reached the stub by
        // the time it returns.
        domain.pauseSession();
        List<String> names = stub.eventNames();
        assertEquals(20, names.size());
        assertEquals("tap_0", names.get(0));
        // The first event of the first batch keeps its group and its "n" parameter.
        JSONObject first = stub.received("/events").get(0).getJSONObject("body").getJSONArray("evts").getJSONObject(0);
        assertEquals("custom", first.getString("group"));
        assertTrue(first.getJSONObject("param").toString(), first.getJSONObject("param").has("n"));

        // A refused send keeps the package; the next flush on the timer's tick sends it again.
        stub.call("POST", "/_fail?path=/events&status=503");
        domain.logEvent(new Event("custom", "late", null, 0, 0));
        // The first flush meets the 503 and keeps the package, and the second flush sends it. The
        // posts then total 2 + 2 = 4, the third refused and the fourth accepted.
        components.getEventQueue().flushOnTrigger();
        components.getEventQueue().flushOnTrigger();
        List<JSONObject> posts = stub.received("/events");
        assertEquals(4, posts.size());
        assertEquals(503, posts.get(2).getInt("status"));
        assertEquals(200, posts.get(3).getInt("status"));
        // eventNames also counts the refused post: 20 earlier events, then "late" at index 20 from
        // the 503 post and again at 21 from the resend.
        assertEquals("late", stub.eventNames().get(21));
    }
}
