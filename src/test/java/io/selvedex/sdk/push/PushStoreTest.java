package io.selvedex.sdk.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import abx.push.PushEventStore;
import android.content.Context;

import io.selvedex.sdk.component.LegacyDbHelper;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PushStoreTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private PushEventStore store;

    @Before
    public void setUp() {
        PushEventStore.INSTANCES.clear();
        PushEventStore.createInstance(context, null);
        store = PushEventStore.getInstance(null);
    }

    @Test
    public void pushEventsStoredListedStackedAndDeleted() throws Exception {
        long first = store.insertEvent("t1", "c1", 7, 1000L, 0);
        store.insertEvent("t2", null, 8, 2000L, 0);
        assertEquals(-1, store.insertEvent(null, "no title", 9, 0L, 0));

        JSONArray all = store.getAllEvents();
        assertEquals(2, all.length());
        assertEquals("t1", all.getJSONObject(0).getString("title"));
        assertEquals(8, all.getJSONObject(1).getInt("eventId"));
        assertEquals(0, store.getEvents(1).length());

        assertEquals(1, store.setEventStacked((int) first, true));
        JSONArray stacked = store.getEvents(1);
        assertEquals(1, stacked.length());
        assertEquals(7, stacked.getJSONObject(0).getInt("eventId"));

        assertEquals(1, store.deleteEvents(7));
        assertEquals(1, store.getAllEvents().length());
        assertEquals(0, store.getEvents(1).length());
    }

    @Test
    public void pushEventsSurviveLegacyHelperOpeningTheSameFileAtVersion1() throws Exception {
        store.insertEvent("kept", "c", 5, 1000L, 0);
        LegacyDbHelper legacy = LegacyDbHelper.open(context);
        legacy.close();

        assertEquals(1, store.getAllEvents().length());
        assertEquals("kept", store.getAllEvents().getJSONObject(0).getString("title"));
    }

    @Test
    public void pluginCallablesReturnNull() throws Exception {
        assertNull(io.flutter.plugins.firebase.functions.a.o.call());
        assertNull(io.flutter.plugins.firebase.functions.d_2.o.call());
        assertNull(io.flutter.plugins.firebase.inappmessaging.a.o.call());
        assertNull(io.flutter.plugins.firebase.inappmessaging.b.o.call());
    }
}
