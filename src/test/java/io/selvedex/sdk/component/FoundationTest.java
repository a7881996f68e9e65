/*
 * Robolectric tests of two base parts. One covers AbxLog's routing of log lines to an observer
 * always, and to logcat only in QA mode. The other covers UserPropertyStore's handling of sets,
 * repeats, removals and bad keys, with the result saved to SharedPreferences. tearDown resets the
 * static observer and the QA flag, which would otherwise outlive each test.
 */
package io.selvedex.sdk.component;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.util.Log;

import io.selvedex.sdk.core.AppState;
import io.selvedex.sdk.datasync.DataRegistry;
import io.selvedex.sdk.domain.payload.PropertyUpdates;
import io.selvedex.sdk.domain.payload.ItemKind;
import io.selvedex.sdk.domain.payload.QueueItem;
import io.selvedex.sdk.storage.StorageKey;
import io.selvedex.sdk.storage.prefs.SharedPrefsStore;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class FoundationTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @After
    public void tearDown() {
        AbxLog.setLogObserver(null);
        AppState.getInstance().qaMode.set(false);
    }

    @Test
    public void logLinesReachObserverAndLogcatOnlyInQaMode() {
        List<String> seen = new ArrayList<>();
        AbxLog.setLogObserver((level, message) -> seen.add(level + ":" + message));

        // Runs the app check before logging; the assertions that follow expect QA mode to still be
        // off afterwards.
        AbxLog.checkDebugAppInstalled(context);
        AbxLog.e("quiet", true);
        // The observer's text is the numeric level and the message, e.g. "6:quiet" for an error.
        assertEquals(List.of(Log.ERROR + ":quiet"), seen);
        assertTrue(ShadowLog.getLogsForTag("abxrm").isEmpty());

        AppState.getInstance().qaMode.set(true);
        AbxLog.w("loud", true);
        // Once QA mode is set, the line also reaches logcat under the "abxrm" tag.
        assertEquals("loud", ShadowLog.getLogsForTag("abxrm").get(0).msg);
    }

    @Test
    public void userPropertiesAreSetOverwrittenRemovedAndPersisted() {
        SharedPrefsStore prefs = new SharedPrefsStore(context);
        DataRegistry registry = new DataRegistry(prefs, new DefaultLogger());
        // The store and the registry share one SharedPrefsStore, so the snapshot id and the
        // properties land in the same preferences.
        UserPropertyStore store = new UserPropertyStore(prefs, new DefaultLogger(), registry);

        assertTrue(store.applyChanges(new PropertyUpdates().enqueue("level", "string:1").enqueue("city", "string:x")));
        // Setting a key to the value it already has changes nothing, so applyChanges reports
        // false.
        assertFalse(store.applyChanges(new PropertyUpdates().enqueue("level", "string:1")));
        PropertyUpdates changes = new PropertyUpdates().enqueue("level", "string:2").enqueue("Bad Key", "string:y");
        // The REMOVE item is offered straight to the public queue with a null value, after the two
        // SET items.
        changes.queue.offer(new QueueItem(ItemKind.REMOVE, "city", null));
        assertTrue(store.applyChanges(changes));
        assertTrue(registry.getString(StorageKey.STRING_USER_SNAPSHOT_ID, null) != null);

        UserPropertyStore reloaded = new UserPropertyStore(prefs, new DefaultLogger(), registry);
        // A new store over the same prefs reads back only "level": "city" was removed and "Bad
        // Key" was never stored.
        assertEquals("{level=string:2}", reloaded.getSnapshot().values.toString());
    }
}
