/*
 * Keeps a model row as ContentValues keyed by column name, with subclasses adding their columns to
 * propertyNamesAndTypes. Static finders query the table named by DatabaseTable in the database
 * chosen by DBContext, where EVENT is the default, and turn each cursor row into a new instance by
 * reflection. save and delete resolve the table and database the same way and match rows by id,
 * falling back to oid. Parcelling writes the class name before the values so the single CREATOR
 * can rebuild any subclass. Subclasses therefore need public no-argument constructors.
 */
package com.pelnenix.bearing.client.model;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.os.Parcel;
import android.os.Parcelable;

import com.pelnenix.bearing.client.annotation.DBContext;
import com.pelnenix.bearing.client.util.db.StorageManager;
import com.pelnenix.util.CCLogger;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Set;
import java.util.UUID;

/**
 * A row of a model's table, kept as column values. Each model names its table with
 * DatabaseTable and its columns in propertyNamesAndTypes, parent columns first; DBContext tells
 * whether the table is in the app's database or the selected event's.
 */
public abstract class SyncObject implements Parcelable {
    private static final String TAG = SyncObject.class.getSimpleName();

    /**
     * Every column of a loaded row lands here, including ones not listed in propertyNamesAndTypes;
     * an absent key reads as null.
     */
    protected ContentValues values = new ContentValues();

    public LinkedHashMap<String, Class<?>> propertyNamesAndTypes() {
        // A new map on each call; subclasses call super first, so base columns lead the insertion
        // order.
        LinkedHashMap<String, Class<?>> names = new LinkedHashMap<>();
        names.put("id", Long.class);
        names.put("oid", String.class);
        names.put("created_at", String.class);
        names.put("updated_at", String.class);
        return names;
    }

    public Set<String> propertyNames() {
        return propertyNamesAndTypes().keySet();
    }

    public Class<?> propertyType(String propertyName) {
        // Null for a name the model does not declare.
        return propertyNamesAndTypes().get(propertyName);
    }

    public String getAsString(String key) {
        return values.getAsString(key);
    }

    public Integer getAsInteger(String key) {
        // ContentValues converts stored strings and numbers, returning null when the value cannot
        // be read as an integer.
        return values.getAsInteger(key);
    }

    public Long getAsLong(String key) {
        return values.getAsLong(key);
    }

    public Double getAsDouble(String key) {
        return values.getAsDouble(key);
    }

    /**
     * Stored flags are 1 or 0 ("true" also reads as true); a missing one is false.
     */
    public boolean getAsBoolean(String key) {
        String value = values.getAsString(key);
        // Booleans are put as Integer 1 or 0 and cursor rows arrive as text, so both read back as
        // "1" or "0" here; null gives false.
        return "1".equals(value) || "true".equalsIgnoreCase(value);
    }

    /**
     * A column holding JSON text, or null when it is empty or not an object.
     */
    public JSONObject getAsJSONObject(String key) {
        String value = values.getAsString(key);
        try {
            // Text holding a JSON array or malformed JSON throws, and is reported as null.
            return value != null ? new JSONObject(value) : null;
        } catch (JSONException e) {
            return null;
        }
    }

    public void put(String key, String value) {
        values.put(key, value);
    }

    public void put(String key, Integer value) {
        values.put(key, value);
    }

    public void put(String key, Long value) {
        values.put(key, value);
    }

    public void put(String key, Double value) {
        values.put(key, value);
    }

    public void put(String key, Boolean value) {
        // True becomes 1 and false 0, matching what getAsBoolean accepts; null stays null.
        values.put(key, value == null ? null : value ? 1 : 0);
    }

    public Long getId() {
        return values.getAsLong("id");
    }

    public void setId(Long id) {
        values.put("id", id);
    }

    public String getOid() {
        return values.getAsString("oid");
    }

    public void setOid(String oid) {
        values.put("oid", oid);
    }

    public void copyDateValueFromSyncObject(SyncObject source, String fromKey, String toKey) {
        // Copies the source's string form as it is, with no date parsing; a missing source key
        // puts null.
        values.put(toKey, source.getAsString(fromKey));
    }

    /**
     * Fills the columns from a JSON object whose keys are column names; other keys are ignored.
     */
    public void fillFromJSON(JSONObject json) {
        for (String name : propertyNames()) {
            // The server's id is never copied, so a local row id already held is kept for save.
            if (json.has(name) && !"id".equals(name)) {
                Object value = json.opt(name);
                // JSON null clears the column; other values such as numbers or nested objects are
                // kept as their toString text, e.g. {"a":1} is stored as that text.
                if (value == JSONObject.NULL) {
                    values.putNull(name);
                } else if (value instanceof Boolean) {
                    put(name, (Boolean) value);
                } else {
                    values.put(name, value.toString());
                }
            }
        }
    }

    public static String tableName(Class<?> modelClass) {
        DatabaseTable table = modelClass.getAnnotation(DatabaseTable.class);
        // Null when the class has no DatabaseTable annotation.
        return table != null ? table.tableName() : null;
    }

    public static DBContext.DBContextType contextType(Class<?> modelClass) {
        DBContext context = modelClass.getAnnotation(DBContext.class);
        // A model without DBContext is stored in the event database.
        return context != null ? context.value() : DBContext.DBContextType.EVENT;
    }

    private static SQLiteDatabase database(Class<?> modelClass) {
        return StorageManager.getInstance().getDatabase(contextType(modelClass));
    }

    /**
     * Inserts the row, or updates it when it has an id or its oid is stored. A row without an oid
     * gets one. Returns the row id, or -1 when it could not be written.
     */
    public long save() {
        SQLiteDatabase db = database(getClass());
        // -1 when StorageManager has no database for this context, for example when no event
        // database is open.
        if (db == null) {
            return -1;
        }
        // The oid is set before the lookup below, so a new row is inserted with it and can be
        // found by oid later.
        if (getOid() == null) {
            setOid(UUID.randomUUID().toString());
        }
        ContentValues row = new ContentValues(values);
        // A copy is written without id, so an insert lets SQLite choose the row id and an update
        // never changes it.
        row.remove("id");
        Long id = getId();
        if (id == null) {
            // Without an id in memory, a row built from JSON whose oid is already stored is
            // matched here; if oid X is stored as id 7, the save updates row 7 instead of adding a
            // duplicate.
            try (Cursor cursor = db.query(tableName(getClass()), new String[]{"id"}, "oid = ?", new String[]{getOid()}, null, null, null)) {
                if (cursor.moveToFirst()) {
                    id = cursor.getLong(0);
                }
            }
        }
        if (id != null) {
            db.update(tableName(getClass()), row, "id = ?", new String[]{String.valueOf(id)});
        } else {
            // insert returns -1 on failure, and the id is then left unset.
            id = db.insert(tableName(getClass()), null, row);
        }
        if (id >= 0) {
            setId(id);
        }
        return id;
    }

    /**
     * Writes the row to the given database, replacing a stored row with the same oid; the row id
     * this returns is new.
     */
    public long replaceInto(SQLiteDatabase db) {
        // Uses the given database, not the one DBContext picks, and leaves this object's id
        // untouched even though a replaced row gets a new id.
        ContentValues row = new ContentValues(values);
        row.remove("id");
        return db.insertWithOnConflict(tableName(getClass()), null, row, SQLiteDatabase.CONFLICT_REPLACE);
    }

    public int delete() {
        SQLiteDatabase db = database(getClass());
        if (db == null) {
            return 0;
        }
        // Matches by id when one is held, otherwise by oid; returns the number of rows removed.
        return getId() != null
                ? db.delete(tableName(getClass()), "id = ?", new String[]{String.valueOf(getId())})
                : db.delete(tableName(getClass()), "oid = ?", new String[]{getOid()});
    }

    static <T> T fromCursor(Class<T> modelClass, Cursor cursor) {
        try {
            T model = modelClass.newInstance();
            // cursorRowToContentValues reads each non-blob column as a string, so numbers are held
            // as text and converted by the typed getters.
            DatabaseUtils.cursorRowToContentValues(cursor, ((SyncObject) model).values);
            return model;
        } catch (InstantiationException | IllegalAccessException e) {
            // Thrown when the class lacks an accessible no-argument constructor or cannot be
            // instantiated.
            throw new IllegalArgumentException("not a model class: " + modelClass, e);
        }
    }

    public static <T> List<T> findByCriteria(Class<T> modelClass, String where) {
        return findByCriteria(modelClass, where, null, null);
    }

    public static <T> List<T> findByCriteria(Class<T> modelClass, String where, String orderBy) {
        return findByCriteria(modelClass, where, null, orderBy);
    }

    /**
     * Rows matching the selection, in the given order; an empty list when the table's database is
     * not open (no selected event).
     */
    public static <T> List<T> findByCriteria(Class<T> modelClass, String where, String[] whereArgs, String orderBy) {
        List<T> models = new ArrayList<>();
        SQLiteDatabase db = database(modelClass);
        if (db == null) {
            return models;
        }
        // A null column list selects every column; a null orderBy leaves the order to SQLite.
        try (Cursor cursor = db.query(tableName(modelClass), null, where, whereArgs, null, null, orderBy)) {
            while (cursor.moveToNext()) {
                models.add(fromCursor(modelClass, cursor));
            }
        } catch (RuntimeException e) {
            // Bad SQL or a bad column is logged, and whatever rows were read so far are returned.
            CCLogger.error(TAG, "findByCriteria", "query on " + tableName(modelClass) + " failed", e);
        }
        return models;
    }

    public static <T> T findFirstByCriteria(Class<T> modelClass, String where, String... whereArgs) {
        // Fetches every match and keeps the first; no LIMIT is applied.
        List<T> models = findByCriteria(modelClass, where, whereArgs, null);
        return models.isEmpty() ? null : models.get(0);
    }

    public static <T> T findFirstByField(Class<T> modelClass, String field, String value) {
        // The field name is pasted into the SQL while the value is bound as an argument.
        return findFirstByCriteria(modelClass, field + " = ?", value);
    }

    @SuppressWarnings("unchecked")
    public static <T extends SyncObject> T findFirstByOid(Class<?> modelClass, String oid) {
        // A null oid returns null without a query.
        return oid == null ? null : (T) findFirstByField(modelClass, "oid", oid);
    }

    public static long getCount(Class<?> modelClass) {
        SQLiteDatabase db = database(modelClass);
        // 0 when the database is not open.
        return db == null ? 0 : DatabaseUtils.queryNumEntries(db, tableName(modelClass));
    }

    public static <T> List<T> restoreObjectFromParcelableArray(Parcelable[] parcelables, Class<T> modelClass) {
        List<T> models = new ArrayList<>(parcelables.length);
        for (Parcelable parcelable : parcelables) {
            // Throws ClassCastException when an element is not of the requested class.
            models.add(modelClass.cast(parcelable));
        }
        return models;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * The concrete class goes first, so the shared CREATOR rebuilds the right model.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(getClass().getName());
        dest.writeParcelable(values, flags);
    }

    public static final Creator<SyncObject> CREATOR = new ClassLoaderCreator<SyncObject>() {
        @Override
        public SyncObject createFromParcel(Parcel source, ClassLoader loader) {
            try {
                // The class is loaded with SyncObject's own loader, ignoring the loader argument,
                // and needs a public no-argument constructor.
                SyncObject model = (SyncObject) Class.forName(source.readString(), true, SyncObject.class.getClassLoader()).newInstance();
                // Read in the same order writeToParcel wrote it, right after the class name.
                model.values = source.readParcelable(ContentValues.class.getClassLoader());
                return model;
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        }

        @Override
        public SyncObject createFromParcel(Parcel source) {
            return createFromParcel(source, null);
        }

        @Override
        public SyncObject[] newArray(int size) {
            return new SyncObject[size];
        }
    };

    @Override
    public String toString() {
        // Prints the simple class name followed by the ContentValues text.
        return getClass().getSimpleName() + values;
    }
}
