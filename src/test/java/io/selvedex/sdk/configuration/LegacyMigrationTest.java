/*
 * Checks that a version-1 database left in place is migrated during a normal SDK start. The ids,
 * the user profile and two unsent events in that database must reach StubServer. The start must be
 * a basic open tied to the old first-open id and user properties.
 */
package io.selvedex.sdk.configuration;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import io.selvedex.sdk.StubServer;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** A version-1 database left by the old SDK is carried over when the app starts the SDK. */
@RunWith(RobolectricTestRunner.class)
public class LegacyMigrationTest {
    @Test
    public void version1IdsPropertiesAndUnsentEventsReachTheServer() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // The legacy file name the SDK opens at start; it is written before startSdk so the
        // migration finds it.
        File file = context.getDatabasePath("abrix.v2.sql");
        file.getParentFile().mkdirs();
        SQLiteDatabase v1 = SQLiteDatabase.openOrCreateDatabase(file, null);
        v1.execSQL("CREATE TABLE string_store (key TEXT PRIMARY KEY, value TEXT)");
        v1.execSQL("CREATE TABLE events (id INTEGER PRIMARY KEY AUTOINCREMENT, data TEXT)");
        // One multi-row INSERT writes the uuid, the first-open id and the profile JSON.
        v1.execSQL("INSERT INTO string_store (key, value) VALUES ('uuid', 'old-uuid'), ('last_firstopen_id', 'fo-1'),"
                + " ('abx:userProfile', '{\"user_id\":\"u1\",\"level\":3}')");
        // A one-character value ("x") once ended the read, losing the events after it.
        v1.execSQL("INSERT INTO events (data) VALUES (?)", new Object[]{"{\"event_name\":\"purchase\",\"group\":\"custom\",\"log_id\":\"L1\",\"param\":{\"price\":\"100_l\",\"note\":\"x\"}}"});
        v1.execSQL("INSERT INTO events (data) VALUES (?)", new Object[]{"{\"event_name\":\"login\",\"group\":\"custom\",\"log_id\":\"L2\"}"});
        // Version 1 marks the file as legacy.
        v1.setVersion(1);
        v1.close();

        try (StubServer stub = new StubServer()) {
            stub.startSdk(context, "legacyappkey0000000001", "legacysecret0000000002");
            StubServer.resume();

            Map<String, JSONObject> events = new HashMap<>();
            // events keeps filling across polls, so the wait ends once purchase, login and
            // start_session have each arrived, in any post.
            List<JSONObject> posts = stub.await("/events", r -> byName(r, events).size() == 3);
            // The migrated uuid is the identity of the very first post.
            assertEquals("old-uuid", posts.get(0).getJSONObject("body").getJSONObject("common")
                    .getJSONObject("identity").getString("uuid"));
            // The "_l" suffix on price comes out as the "long:" prefix, while the plain note stays
            // "x".
            assertEquals("long:100", events.get("purchase").getJSONObject("param").getString("price"));
            assertEquals("x", events.get("purchase").getJSONObject("param").getString("note"));
            assertEquals("custom", events.get("login").getString("group"));
            // The old install already had its first open: this one is a plain open of the old user.
            JSONObject open = events.get("start_session");
            assertEquals("string:basic_open", open.getJSONObject("param").getString("abx:open_type"));
            // The old first-open id is sent at the top level of the open event.
            assertEquals("fo-1", open.getString("last_firstopen_id"));
            // Profile values come out typed under a "c:" key prefix.
            assertEquals("string:u1", open.getJSONObject("user_properties").getString("c:user_id"));
            assertEquals("long:3", open.getJSONObject("user_properties").getString("c:level"));
        }
    }

    /**
     * Adds every event in the posts under its name, so a later event with the same name replaces
     * an earlier one.
     */
    private static Map<String, JSONObject> byName(List<JSONObject> posts, Map<String, JSONObject> events) {
        for (JSONObject event : StubServer.events(posts, null)) {
            events.put(event.optString("event_name"), event);
        }
        return events;
    }
}
