/*
 * Reads the V1 tables in the file abrix.v2.sql: single string settings by key from string_store,
 * and the queued event rows from events. Event JSON is rewritten from suffix-typed values to
 * prefix-typed values before EventPayload.fromJson builds each payload, and the payloads come back
 * wrapped in an EventPackage. V1Migrator uses hasLegacyTables to decide whether to run, uses the
 * two readers to copy data, and uses the database field to drop both tables afterwards.
 */
package io.selvedex.sdk.component;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;

import io.selvedex.sdk.domain.payload.EventPayload;
import io.selvedex.sdk.domain.payload.EventPackage;
import io.selvedex.sdk.utils.CommonUtils;

import java.util.Arrays;
import java.util.Iterator;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reads the V1 database. It opens the file directly, without SQLiteOpenHelper's versioning, so
 * opening never changes its schema or version (PushEventStore keeps the same file at version 2).
 * When the open fails, for example when there is no file, database is null and every read returns
 * an empty result.
 */
public final class LegacyDbHelper extends SQLiteOpenHelper {

    /**
     * Package-visible so V1Migrator can run DROP TABLE on it; null whenever the open in the
     * constructor failed.
     */
    SQLiteDatabase database;
    private LegacyDbHelper(Context context, String dbName) {
        // Here the helper only records the name and version, and it opens nothing until
        // getReadableDatabase or getWritableDatabase is called, which this class never does, so
        // the handle below is the one in use.
        super(context, dbName, null, 1);
        try{
            // Without CREATE_IF_NECESSARY, a missing file makes openDatabase throw instead of
            // creating an empty database, so a fresh install ends with database null.
            database = SQLiteDatabase.openDatabase(context.getDatabasePath(dbName).getPath(), null, SQLiteDatabase.OPEN_READWRITE);
        } catch (Exception e){
            database = null;
            AbxLog.e(Arrays.toString(e.getStackTrace()),true);
        }
    }

    public static LegacyDbHelper open(Context context) {
        return new LegacyDbHelper(context, "abrix.v2.sql");
    }

    private static Cursor queryTable(SQLiteDatabase database, String table, String[] columns, String selection, String[] selectionArgs, String sortOrder) {
        return database.query(table, columns, selection, selectionArgs, null, null, sortOrder, null);
    }

    /**
     * Returns the value column of the first row whose key matches. It returns null when there is
     * no database, no such row, or the query fails (for example when the table is gone), and such
     * failures are logged as warnings rather than thrown.
     */
    private Object getValue(String table, String key) {
        if(database == null) return null;
        String value = null;

        try{
            Cursor cursor = queryTable(database, table, new String[]{"key", "value"}, "key = ?", new String[]{key}, null);

            try {
                if (cursor.moveToFirst()) {
                    value = cursor.getString(1);
                }
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        } catch (SQLiteException e) {
            AbxLog.w(String.format("getValue from %s failed: %s", new Object[]{table, e.getMessage()}),true);
        } catch (StackOverflowError e){
            AbxLog.w(String.format("getValue from %s failed: %s", new Object[]{table, e.getMessage()}),true);
        } catch (RuntimeException e) {
            AbxLog.w(String.format("getValue from %s failed: %s", new Object[]{table, e.getMessage()}),true);
        }
        return value;
    }

    public String getStringValue(String key) {
        return (String)this.getValue("string_store", key);
    }

    /**
     * True when either string_store or events is still listed in sqlite_master, so a file in which
     * only one of the two tables remains still counts.
     */
    public boolean hasLegacyTables() {
        if(database == null) return false;
        boolean res = false;
        Cursor c1 = database.rawQuery("select DISTINCT tbl_name from sqlite_master where tbl_name = 'string_store'", null);
        try{
            Cursor c2 = database.rawQuery("select DISTINCT tbl_name from sqlite_master where tbl_name = 'events'", null);
            try{
                if(c1 != null && c2 != null) {
                    res = c1.getCount() > 0 || c2.getCount() > 0;
                }
            } finally {
                if(c2 != null) c2.close();
            }
        } finally {
            if(c1 != null) c1.close();
        }
        return res;
    }

    /**
     * Reads rows in ascending id order so the queue keeps insertion order, and skips rows with
     * null or empty data. The catches sit outside the loop, so one bad row ends the read while the
     * events parsed before it are still returned; with no database the package is empty.
     */
    public EventPackage loadEvents() {
        ConcurrentLinkedQueue<EventPayload> payloads = new ConcurrentLinkedQueue();
        if(database == null) {
            return new EventPackage(payloads);
        } else {
            try{
                Cursor cursor = queryTable(database, "events", new String[]{"id", "data"}, null, null, "id ASC");
                try {
                    while(cursor.moveToNext()) {
                        String json = cursor.getString(1);
                        if(!CommonUtils.isNullOrEmpty(json)) {
                            JSONObject object = restoreTypedJson(new JSONObject(json));
                            payloads.offer(EventPayload.fromJson(object));
                        }
                    }
                } finally {
                    if (cursor != null) {
                        cursor.close();
                    }
                }
            } catch (JSONException e) {
                AbxLog.e(Arrays.toString(e.getStackTrace()), true);
            } catch (SQLiteException e) {
                AbxLog.w(String.format("getValue from %s failed: %s", new Object[]{"events", e.getMessage()}),true);
            } catch (StackOverflowError e){
                AbxLog.w(String.format("getValue from %s failed: %s", new Object[]{"events", e.getMessage()}),true);
            } catch (RuntimeException e) {
                AbxLog.w(String.format("getValue from %s failed: %s", new Object[]{"events", e.getMessage()}),true);
            }
            return new EventPackage(payloads);
        }
    }

    /**
     * The callbacks are empty, so this helper never creates or reshapes tables itself.
     */
    public void onCreate(SQLiteDatabase db) {
    }

    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    // V1 stored typed values with a type suffix (_s, _l, _d, _b); turn them into type prefixes
    private JSONObject restoreTypedJson(JSONObject json) {
        JSONObject obj = new JSONObject();

        try {
            Iterator iter = json.keys();
            while(iter.hasNext()) {
                String k = (String)iter.next();
                Object value;
                // Each element of abx:items is converted recursively; an element that is not an
                // object throws JSONException, which ends the whole conversion and returns the
                // keys copied so far.
                if (k.equals("abx:items")) {
                    JSONArray originItems = json.getJSONArray(k);
                    JSONArray items = new JSONArray();

                    for(int j = 0; j < originItems.length(); ++j) {
                        JSONObject item = originItems.getJSONObject(j);
                        if(item != null) {
                            items.put(this.restoreTypedJson(item));
                        }
                    }

                    obj.put(k, items);
                    continue;
                } else if (!k.equals("param") && !k.equals("user_properties") && !k.equals("location")) {
                    value = json.get(k);
                    if (value instanceof String) {
                        String store = (String)value;
                        // Drops the last two characters, and max keeps a one-character string from
                        // giving a negative index. Example: "42_l" becomes "long:42" and "true_b"
                        // becomes "boolean:true", while a string with no known suffix, such as
                        // "abc", is kept as it is.
                        String val = store.substring(0, Math.max(0, store.length() - 2));
                        if (store.endsWith("_s")) {
                            value = "string:" + val;
                        } else if (store.endsWith("_l")) {
                            value = "long:" + val;
                        } else if (store.endsWith("_d")) {
                            value = "double:" + val;
                        } else if (store.endsWith("_b")) {
                            value = "boolean:" + val;
                        }
                    }
                } else {
                    // A nested object is converted recursively; a missing, array or string value
                    // under these keys becomes JSONObject.NULL.
                    if(json.optJSONObject(k) != null) {
                        value = this.restoreTypedJson(json.optJSONObject(k));
                    } else {
                        value = JSONObject.NULL;
                    }
                }
                obj.put(k, value);
            }
        } catch (JSONException e) {
            AbxLog.e(Arrays.toString(e.getStackTrace()), true);
        }

        return obj;
    }
}
