/*
 * Keeps scheduled push notifications in SQLite, one database file per normalized access key, and
 * returns them as JSON. createInstance must run with a Context before getInstance, which only
 * looks up the shared INSTANCES map and returns null for an unknown key. Each public method locks
 * the store, opens the database, does one insert, update, delete or ordered query, and closes it
 * in a finally block. On an SQLiteException or StackOverflowError the method logs, deletes the
 * database file and reports -1, so the next call starts from a new empty table.
 */
package abx.push;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;

import io.selvedex.sdk.component.AbxLog;
import io.selvedex.sdk.utils.CommonUtils;

import java.io.File;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PushEventStore extends SQLiteOpenHelper {

    /**
     * Null or empty keys normalize to this name, and it maps to the unsuffixed file DATABASE_NAME.
     */
    public static final String DEFAULT_INSTANCE_NAME = "default_instance";
    public static final String DATABASE_NAME = "abrix.v2.sql";
    /**
     * Raising this above an existing file's version makes SQLiteOpenHelper call onUpgrade on the
     * next open.
     */
    public static final int DATABASE_VERSION = 2;
    protected static final String TABLE_NAME = "push_store";
    private static final String COLUMN_TITLE = "title";
    private static final String COLUMN_CONTENT = "content";
    private static final String COLUMN_RESERVED_TIME = "reserved_time";
    private static final String COLUMN_EVENT_ID = "event_id";
    private static final String COLUMN_ID = "id";
    private static final String COLUMN_IS_STACKED = "is_stacked";
    // Database creation sql statement
    private static final String CREATE_TABLE_SQL = "CREATE TABLE IF NOT EXISTS " + TABLE_NAME + " (" +
            COLUMN_ID + " INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL," +
            COLUMN_EVENT_ID + " INTEGER," +
            COLUMN_RESERVED_TIME + " INTEGER," +
            COLUMN_IS_STACKED + " INTEGER," +
            COLUMN_TITLE + " TEXT," +
            COLUMN_CONTENT + " TEXT" +
            ");";
    /**
     * Raw map from lower-cased key to store, guarded by the class lock that the static
     * synchronized methods take.
     */
    public static final Map INSTANCES = new HashMap();
    /**
     * Used only by removeDatabaseFile to delete the file after a failure.
     */
    private File databaseFile;

    /**
     * Resolves the file path from the same name given to SQLiteOpenHelper; the database itself is
     * not opened until the first get...Database call.
     */
    protected PushEventStore(Context context, String accessKey) {
        super(context, buildDatabaseName(accessKey), null, DATABASE_VERSION);
        this.databaseFile = context.getDatabasePath(buildDatabaseName(accessKey));

    }

    /**
     * Sets is_stacked to 1 or 0 on the row whose primary-key id equals eventId, not on the
     * event_id column. Returns the number of rows changed, 0 when no id matches, or -1 after a
     * caught failure.
     */
    private synchronized long updateStacked(String tableName, int eventId, boolean isStacked) {
        try {
            SQLiteDatabase db = getWritableDatabase();
            ContentValues cv = new ContentValues();
            cv.put(COLUMN_IS_STACKED, isStacked ? 1 : 0);
            long result = db.update(tableName, cv, COLUMN_ID + "=" + eventId, null);
            if (result == -1) {
                AbxLog.w("insertOrReplacePushEventToTable Failed", true);
            }
            return result;
        } catch (SQLiteException e) {
            AbxLog.w(String.format("insertOrReplacePushEvent in %s failed: %s", tableName,
                    e.getMessage()), true);
            // Deleting the file drops every stored event, and the next getWritableDatabase builds
            // an empty table through onCreate.
            removeDatabaseFile();
        } catch (StackOverflowError e) {
            AbxLog.w(String.format("insertOrReplacePushEvent in %s failed: %s", tableName,
                    e.getMessage()), true);
            removeDatabaseFile();
        } finally {
            // Also runs when the try block returns, so every call leaves the database closed and
            // the next call reopens it.
            close();
        }
        return -1;
    }

    /**
     * Lookup only: returns null until createInstance has run for a key that normalizes the same
     * way, so "ABC" and "abc" share one store.
     */
    public synchronized static PushEventStore getInstance(String accessKey) {
        accessKey = normalizeInstanceName(accessKey);
        PushEventStore instance = (PushEventStore) INSTANCES.get(accessKey);
        return instance;
    }

    /**
     * Reads rows in ascending id order. Types 1 keeps only rows whose is_stacked is nonzero, and
     * any other value keeps every row. The output objects leave out is_stacked.
     */
    private synchronized JSONArray queryEvents(String tableName, final int Types) throws JSONException {
        JSONArray array = new JSONArray();
        Cursor cursor = null;
        try {
            SQLiteDatabase db = getReadableDatabase();
            cursor = db.query(tableName, new String[]{
                    COLUMN_ID, COLUMN_EVENT_ID, COLUMN_RESERVED_TIME, COLUMN_TITLE, COLUMN_CONTENT, COLUMN_IS_STACKED
            }, null, null, null, null, COLUMN_ID + " ASC", null);
            while (cursor.moveToNext()) {
                final int id = cursor.getInt(0);
                final int eventId = cursor.getInt(1);
                final long notification_time = cursor.getLong(2);
                final String title = cursor.getString(3);
                final String content = cursor.getString(4);
                final int stacked = cursor.getInt(5);
                if (Types == 1 && stacked == 0)
                    continue;
                JSONObject event = new JSONObject();
                event.put("id", id);
                event.put("eventId", eventId);
                event.put("notification_time", notification_time);
                event.put("title", title);
                event.put("content", content);
                array.put(event);
            }
        } catch (SQLiteException e) {
            // Rows read before the failure stay in the returned array, so the result can be a
            // partial list rather than an empty one.
            AbxLog.w(String.format("getEvents from %s failed: %s", tableName, e.getMessage()), true);
            removeDatabaseFile();
        } catch (StackOverflowError e) {
            AbxLog.w(String.format("getEvents from %s failed: %s", tableName, e.getMessage()), true);
            removeDatabaseFile();
        } catch (RuntimeException e) {
            // Always throws, so the return below is reached only on success or after the two
            // logged errors; finally still closes the cursor and the database.
            rethrowCursorWindowError(e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            close();
        }
        return array;
    }

    /**
     * Creates at most one store per normalized key; a repeat call keeps the existing store and
     * ignores the new Context.
     */
    public synchronized static void createInstance(Context context, String accessKey) {
        accessKey = normalizeInstanceName(accessKey);
        PushEventStore instance = (PushEventStore) INSTANCES.get(accessKey);
        if (instance == null) {
            // Using the application context keeps the stored helper from referencing the caller's
            // Context.
            PushEventStore storeInstance = new PushEventStore(context.getApplicationContext(), accessKey);
            INSTANCES.put(accessKey, storeInstance);
        }
    }

    /**
     * Drops the table and all its rows before onCreate makes an empty one.
     */
    private void recreateTable(SQLiteDatabase db) {
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
        onCreate(db);
    }

    private static void rethrowCursorWindowError(RuntimeException e) {
        // Cursor window allocation failures are recognized by their message.
        String msg = e.getMessage();
        // Null, empty or differently starting messages are rethrown unchanged; a match becomes a
        // CursorWindowOverflowException carrying the same message.
        if (!CommonUtils.isNullOrEmpty(msg) && msg.startsWith("Cursor window allocation of")) {
            throw new CursorWindowOverflowException(msg);
        } else {
            throw e;
        }
    }

    /**
     * Removes every row whose event_id equals eventId, so rows inserted under one id are deleted
     * together. Returns the count deleted, or -1 after a caught failure.
     */
    private synchronized long deleteEvents(String tableName, int eventId) {
        try {
            SQLiteDatabase db = getWritableDatabase();
            return db.delete(tableName, COLUMN_EVENT_ID + "=?", new String[]{String.valueOf(eventId)});
        } catch (SQLiteException e) {
            AbxLog.w(String.format("deletePushEvent from %s failed: %s", tableName, e.getMessage()), true);
            removeDatabaseFile();
        } catch (StackOverflowError e) {
            AbxLog.w(String.format("deletePushEvent from %s failed: %s", tableName, e.getMessage()), true);
            removeDatabaseFile();
        } finally {
            close();
        }
        return -1;
    }

    /**
     * Null, empty and the default name all map to abrix.v2.sql, and any other key is appended
     * after an underscore: "shop" gives abrix.v2.sql_shop.
     */
    private static String buildDatabaseName(String instanceKey) {
        return CommonUtils.isNullOrEmpty(instanceKey) || instanceKey.equals(DEFAULT_INSTANCE_NAME)
                ? DATABASE_NAME
                : DATABASE_NAME + '_' + instanceKey;
    }

    /**
     * Lower-casing with Locale.ENGLISH gives the same key on any device locale; null or empty
     * becomes the default name first.
     */
    private static String normalizeInstanceName(String name) {
        if (CommonUtils.isNullOrEmpty(name)) {
            name = DEFAULT_INSTANCE_NAME;
        }
        return name.toLowerCase(Locale.ENGLISH);
    }

    /**
     * Closes first so no open connection holds the file; a SecurityException is logged and the
     * file is kept.
     */
    private void removeDatabaseFile() {
        try {
            close();
            databaseFile.delete();

        } catch (SecurityException e) {
            AbxLog.w("delete failed: " + e.getMessage(), true);
        }
    }


    private synchronized JSONArray queryAllEvents(String tableName) throws JSONException {
        return queryEvents(tableName, 0);
    }

    /**
     * Passes a row id to updateStacked, which matches the id column.
     */
    public synchronized long setEventStacked(int eventId, boolean isStacked) {
        return updateStacked(TABLE_NAME, eventId, isStacked);
    }

    /**
     * A null title returns -1 without opening the database; content may be null and is stored as
     * NULL.
     */
    public synchronized long insertEvent(String title, String content, int eventId, long reserved_time, int is_stacked) {
        if (title == null) {
            return -1;
        }
        try {
            SQLiteDatabase db = getWritableDatabase();

            ContentValues cv = new ContentValues();
            cv.put(COLUMN_EVENT_ID, eventId);
            cv.put(COLUMN_RESERVED_TIME, reserved_time);
            cv.put(COLUMN_TITLE, title);
            cv.put(COLUMN_CONTENT, content);
            cv.put(COLUMN_IS_STACKED, is_stacked);
            // No id is supplied and the other columns have no unique constraint, so each call adds
            // a new row and returns its autoincrement id.
            long result = db.insertWithOnConflict(TABLE_NAME, null, cv, SQLiteDatabase.CONFLICT_REPLACE);
            if (result == -1) {
                AbxLog.w("insertOrReplacePushEventToTable Failed", true);
            }
            return result;
        } catch (SQLiteException e) {
            AbxLog.w(String.format("insertOrReplacePushEvent in %s failed: %s", TABLE_NAME,
                    e.getMessage()), true);
            removeDatabaseFile();
        } catch (StackOverflowError e) {
            AbxLog.w(String.format("insertOrReplacePushEvent in %s failed: %s", TABLE_NAME,
                    e.getMessage()), true);
            removeDatabaseFile();
        } finally {
            close();
        }
        return -1;
    }


    public synchronized JSONArray getAllEvents() throws JSONException {
        return queryAllEvents(TABLE_NAME);
    }

    /**
     * 0 : 모든 데이터 가져오기
     * 1 : is_stacked 가 1인 거 가져오기
     */
    public synchronized JSONArray getEvents(int Type) throws JSONException {
        return queryEvents(TABLE_NAME, Type);
    }


    /**
     * Deletes by the event_id column, unlike setEventStacked, which matches the row id.
     */
    public synchronized long deleteEvents(int eventId) {
        return deleteEvents(TABLE_NAME, eventId);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(CREATE_TABLE_SQL);
    }

    /**
     * From version 1 the table is created if missing and its rows are kept: LegacyDbHelper opens
     * the same file at version 1 and leaves it there, so later opens here come back through here.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // A version decrease drops all stored rows and rebuilds the table.
        if (oldVersion > newVersion) {
            AbxLog.e("onUpgrade() with invalid oldVersion and newVersion", true);
            recreateTable(db);
            return;
        }
        // For a target version of 1 or less, nothing is created.
        if (newVersion <= 1) {
            return;
        }
        onCreate(db);

    }
}
