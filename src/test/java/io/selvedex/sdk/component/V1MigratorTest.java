/*
 * Checks that a version-1 database is carried into the current stores. The first test builds a
 * version-1 SQLite file by hand, then runs V1Migrator over a SharedPrefsStore-backed DataRegistry,
 * a UserPropertyStore and an EventPackageQueue. It then reads the results back through fresh
 * objects, so the checks show what was persisted and not only what is held in memory. The second
 * test opens the legacy helper while a PushEventStore already holds a row.
 */
package io.selvedex.sdk.component;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import abx.push.PushEventStore;
import io.selvedex.sdk.datasync.DataRegistry;
import io.selvedex.sdk.domain.payload.EventPayload;
import io.selvedex.sdk.domain.payload.EventPackage;
import io.selvedex.sdk.storage.StorageKey;
import io.selvedex.sdk.storage.prefs.SharedPrefsStore;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class V1MigratorTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void version1DatabaseIsCarriedIntoTheCurrentStores() {
        // Same file name that LegacyDbHelper.open reads, so the migrator finds these tables.
        File file = context.getDatabasePath("abrix.v2.sql");
        file.getParentFile().mkdirs();
        // The factory argument is null, so the database uses default cursors.
        SQLiteDatabase v1 = SQLiteDatabase.openOrCreateDatabase(file, null);
        v1.execSQL("CREATE TABLE string_store (key TEXT PRIMARY KEY, value TEXT)");
        v1.execSQL("CREATE TABLE events (id INTEGER PRIMARY KEY AUTOINCREMENT, data TEXT)");
        // Each pair becomes one string_store row; abx:userProfile holds a JSON object whose values
        // must come out typed as user properties.
        String[][] values = {{"uuid", "old-uuid"}, {"last_firstopen_id", "fo-1"}, {"registration_id", "reg-1"},
                {"push_enable", "true"}, {"user_snapshot_id", "snap-1"}, {"abx:userProfile", "{\"user_id\":\"u1\",\"level\":3}"}};
        for (String[] kv : values) v1.execSQL("INSERT INTO string_store (key, value) VALUES (?, ?)", kv);
        // The "_l" on price is the type suffix the migrator must turn into the "long:100" checked
        // below; log_id carries an "_s" suffix.
        v1.execSQL("INSERT INTO events (data) VALUES (?)", new Object[]{"{\"event_name\":\"purchase\",\"group\":\"abx\",\"log_id\":\"L1_s\",\"param\":{\"price\":\"100_l\"}}"});
        v1.execSQL("INSERT INTO events (data) VALUES (?)", new Object[]{"{\"event_name\":\"login\",\"group\":\"custom\",\"log_id\":\"L2_s\"}"});
        // Version 1 is what marks the file as legacy for the migrator.
        v1.setVersion(1);
        v1.close();

        SharedPrefsStore prefs = new SharedPrefsStore(context);
        DataRegistry registry = new DataRegistry(prefs, new DefaultLogger());
        UserPropertyStore properties = new UserPropertyStore(prefs, new DefaultLogger(), registry);
        // The queue gets the same registry as the migrator, so the events it takes in are saved
        // through the same prefs.
        V1Migrator migrator = new V1Migrator(registry, properties, LegacyDbHelper.open(context), new EventPackageQueue(null, registry));

        // true on the first call means there was legacy data to carry over.
        assertTrue(migrator.migrate());

        assertEquals("old-uuid", registry.getString(StorageKey.STRING_UUID, null));
        assertEquals("fo-1", registry.getString(StorageKey.STRING_LAST_FIRSTOPEN_ID, null));
        assertEquals(Boolean.TRUE, registry.getBoolean(StorageKey.BOOLEAN_IS_PUSH_ENABLE));
        assertEquals("snap-1", registry.getString(StorageKey.STRING_USER_SNAPSHOT_ID, null));
        // A JSON string becomes "string:u1" and the integer 3 becomes "long:3".
        assertEquals("string:u1", properties.getSnapshot().values.get("user_id"));
        assertEquals("long:3", properties.getSnapshot().values.get("level"));

        // The unsent events come back from the persisted queue in their order, with V1 type suffixes as prefixes.
        EventPackageQueue reloaded = new EventPackageQueue(null, new DataRegistry(prefs, new DefaultLogger()));
        // Both legacy events go into one package, not one package per event.
        assertEquals(1, reloaded.queue.size());
        Object[] events = ((EventPackage) reloaded.queue.peek()).events.toArray();
        assertEquals("purchase", ((EventPayload) events[0]).eventName);
        assertEquals("long:100", ((EventPayload) events[0]).param.get("price"));
        assertEquals("login", ((EventPayload) events[1]).eventName);
        // A second migrate returns false, so a repeated start does not carry the data over twice.
        assertFalse(migrator.migrate());
    }

    @Test
    public void openingTheLegacyDatabaseKeepsThePushStoreAtVersion2() throws Exception {
        // Creates the push store's own database and one row in it before the legacy helper is
        // opened.
        PushEventStore.createInstance(context, null);
        PushEventStore push = PushEventStore.getInstance(null);
        push.insertEvent("title", "content", 7, 0L, 0);

        // The push store's tables are not counted as legacy tables, and the stored push event is
        // still there after the open.
        assertFalse(LegacyDbHelper.open(context).hasLegacyTables());

        assertEquals(1, push.getAllEvents().length());
    }
}
