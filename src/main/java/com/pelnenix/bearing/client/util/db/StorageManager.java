package com.pelnenix.bearing.client.util.db;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.annotation.DBContext;
import com.pelnenix.bearing.client.model.EntityMetadata;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.model.SyncObject;
import com.pelnenix.bearing.client.util.db.database.SQLiteDatabaseHolder;

import com.pelnenix.util.CCLogger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * Opens the app's databases: app.db for app-wide rows and one event_<oid>.db per event. Their
 * tables are made from the model classes EntityMetadata lists, in the database each model's
 * DBContext names.
 */
public class StorageManager {
    /**
     * Raising this alone changes no tables, since onUpgrade is empty. Event databases written
     * earlier get new tables and columns through migrateEventDatabase.
     */
    private static final int DB_VERSION = 1;

    /**
     * Tables without a model class, in every event database.
     */
    private static final String[] EXTRA_EVENT_TABLES = {
            "CREATE TABLE IF NOT EXISTS http_retry (id INTEGER PRIMARY KEY AUTOINCREMENT, oid TEXT UNIQUE, httpMethod INTEGER,"
                    + " url TEXT, body TEXT, context TEXT, callbackClassName TEXT)"
    };

    private static StorageManager instance;

    private final Context context;
    private final SchemaHelper appHelper;
    /**
     * Keyed by event oid. A helper stays open until deleteEventDatabase removes it or the instance
     * is replaced.
     */
    private final Map<String, SchemaHelper> eventHelpers = new HashMap<>();

    private StorageManager(Context context) {
        this.context = context;
        appHelper = new SchemaHelper(context, "app.db", DBContext.DBContextType.APP);
    }

    /**
     * The application context of a process does not change; a host that starts a new application
     * in the same process gets storage opened for it.
     */
    public static synchronized StorageManager getInstance() {
        Context current = ApplicationDelegate.getContext();
        // Compared by identity. A different context closes every database of the old instance
        // before the new storage is opened.
        if (instance == null || instance.context != current) {
            if (instance != null) {
                instance.close();
            }
            instance = new StorageManager(current);
        }
        return instance;
    }

    private synchronized void close() {
        appHelper.close();
        for (SchemaHelper helper : eventHelpers.values()) {
            helper.close();
        }
    }

    /**
     * The app database, or the selected event's (null when no event is selected).
     */
    public SQLiteDatabase getDatabase(DBContext.DBContextType contextType) {
        if (contextType == DBContext.DBContextType.APP) {
            return appHelper.getWritableDatabase();
        }
        // Any non-APP context type reads the selected event's database.
        String eventOid = Event.getSelectedEventOid();
        return eventOid != null ? getEventDatabase(eventOid) : null;
    }

    public synchronized SQLiteDatabase getEventDatabase(String eventOid) {
        SchemaHelper helper = eventHelpers.get(eventOid);
        if (helper == null) {
            // This file name must match the one deleteEventDatabase removes.
            helper = new SchemaHelper(context, "event_" + eventOid + ".db", DBContext.DBContextType.EVENT);
            eventHelpers.put(eventOid, helper);
        }
        return helper.getWritableDatabase();
    }

    /**
     * Closes and removes an event's database with all its content.
     */
    public synchronized void deleteEventDatabase(String eventOid) {
        // Closed before the file is deleted. The next getEventDatabase for this oid opens a fresh,
        // empty database through onCreate.
        SchemaHelper helper = eventHelpers.remove(eventOid);
        if (helper != null) {
            helper.close();
        }
        context.deleteDatabase("event_" + eventOid + ".db");
    }

    /**
     * The selected event's database.
     */
    public SQLiteDatabaseHolder getWritableDatabase() {
        SQLiteDatabase database = getDatabase(DBContext.DBContextType.EVENT);
        return database != null ? new SQLiteDatabaseHolder(database) : null;
    }

    public DatabaseQueryHelper getDatabaseQueryHelper() {
        return new DatabaseQueryHelper(this);
    }

    /**
     * Stores server content in an event's database: {table: [row, ...]}, each row's keys being
     * column names. A row replaces the stored row with its oid; unknown tables are skipped.
     */
    public void storeEventContent(String eventOid, JSONObject tables) {
        // All rows go in one transaction. A bad row or model leaves the whole call without effect:
        // setTransactionSuccessful is skipped, so endTransaction rolls back.
        SQLiteDatabase database = getEventDatabase(eventOid);
        database.beginTransaction();
        try {
            for (Iterator<String> names = tables.keys(); names.hasNext(); ) {
                String table = names.next();
                Class<?> modelClass = EntityMetadata.modelClassForTable(table);
                JSONArray rows = tables.optJSONArray(table);
                // Tables without a model and values that aren't arrays are skipped, not treated as
                // errors.
                if (modelClass == null || rows == null) {
                    continue;
                }
                for (int i = 0; i < rows.length(); i++) {
                    // Needs a public no-argument constructor on each model. A newInstance failure
                    // rolls the batch back, as bad JSON does.
                    SyncObject row = (SyncObject) modelClass.newInstance();
                    row.fillFromJSON(rows.getJSONObject(i));
                    row.replaceInto(database);
                }
            }
            database.setTransactionSuccessful();
        } catch (JSONException | InstantiationException | IllegalAccessException e) {
            CCLogger.error(StorageManager.class.getSimpleName(), "storeEventContent", "unreadable content for " + eventOid, e);
        } finally {
            database.endTransaction();
        }
    }

    /**
     * Brings an event's database, which an older version may have written, to the tables and
     * columns of the current models.
     */
    public synchronized void migrateEventDatabase(String eventOid) {
        // Opening the database first runs onCreate for a new file; ensureSchema then adds only
        // what an older file lacks.
        ensureSchema(getEventDatabase(eventOid), DBContext.DBContextType.EVENT);
    }

    /**
     * Creates the tables of the context's models that the database lacks, and adds the columns
     * their tables lack.
     */
    static void ensureSchema(SQLiteDatabase db, DBContext.DBContextType contextType) {
        // Only adds. Tables and columns that the models no longer have are left in place.
        for (Class<? extends SyncObject> modelClass : EntityMetadata.modelClasses()) {
            if (SyncObject.contextType(modelClass) != contextType) {
                continue;
            }
            String table = SyncObject.tableName(modelClass);
            // Every model table gets id and oid; oid is UNIQUE, so a second row with the same oid
            // conflicts with the stored one.
            db.execSQL("CREATE TABLE IF NOT EXISTS " + table + " (id INTEGER PRIMARY KEY AUTOINCREMENT, oid TEXT UNIQUE)");
            try {
                // A model without a public no-argument constructor makes the whole schema step
                // fail.
                ensureColumns(db, table, modelClass.newInstance().propertyNamesAndTypes());
            } catch (InstantiationException | IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }
        if (contextType == DBContext.DBContextType.EVENT) {
            for (String sql : EXTRA_EVENT_TABLES) {
                db.execSQL(sql);
            }
        }
    }

    static void ensureColumns(SQLiteDatabase db, String table, Map<String, Class<?>> columns) {
        Set<String> existing = new HashSet<>();
        try (Cursor cursor = db.rawQuery("PRAGMA table_info(" + table + ")", null)) {
            while (cursor.moveToNext()) {
                existing.add(cursor.getString(cursor.getColumnIndex("name")));
            }
        }
        for (Map.Entry<String, Class<?>> column : columns.entrySet()) {
            if (!existing.contains(column.getKey())) {
                // Added without constraints or defaults, so existing rows hold NULL in the new
                // column.
                db.execSQL("ALTER TABLE " + table + " ADD COLUMN " + column.getKey() + " " + sqlType(column.getValue()));
            }
        }
    }

    /**
     * Only the wrapper classes match: Integer, Long and Boolean map to INTEGER, Double to REAL.
     * Anything else, primitive classes included, maps to TEXT.
     */
    static String sqlType(Class<?> type) {
        if (type == Integer.class || type == Long.class || type == Boolean.class) {
            return "INTEGER";
        }
        return type == Double.class ? "REAL" : "TEXT";
    }

    private static class SchemaHelper extends SQLiteOpenHelper {
        private final DBContext.DBContextType contextType;

        SchemaHelper(Context context, String name, DBContext.DBContextType contextType) {
            super(context, name, null, DB_VERSION);
            this.contextType = contextType;
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            ensureSchema(db, contextType);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }
    }
}
