package com.pelnenix.bearing.client.util.db;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.pelnenix.bearing.client.annotation.DBContext;
import com.pelnenix.bearing.client.model.Contact;
import com.pelnenix.bearing.client.util.db.database.SQLiteDatabaseHolder;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Transactions and query helpers over the app's databases.
 */
public class DatabaseQueryHelper {
    private final StorageManager storageManager;

    DatabaseQueryHelper(StorageManager storageManager) {
        this.storageManager = storageManager;
    }

    /**
     * Runs the transaction on the app's or the selected event's database; false when that database
     * is not open or the work did not commit.
     */
    public boolean executeInTransaction(DBContext.DBContextType contextType, DBTransaction transaction) {
        SQLiteDatabase database = storageManager.getDatabase(contextType);
        if (database == null) {
            return false;
        }
        database.beginTransaction();
        try {
            boolean commit = transaction.runWithDb(new SQLiteDatabaseHolder(database));
            if (commit) {
                database.setTransactionSuccessful();
            }
            return commit;
        } finally {
            database.endTransaction();
        }
    }

    /**
     * Adds to the selected event's contacts table the columns the Contact model has and the table
     * lacks, as an event downloaded by an older version may.
     */
    public void alterContactsTable() {
        SQLiteDatabase database = storageManager.getDatabase(DBContext.DBContextType.EVENT);
        if (database == null) {
            return;
        }
        Set<String> existing = new HashSet<>();
        try (Cursor cursor = database.rawQuery("PRAGMA table_info(contacts)", null)) {
            while (cursor.moveToNext()) {
                existing.add(cursor.getString(cursor.getColumnIndex("name")));
            }
        }
        for (Map.Entry<String, Class<?>> column : new Contact().propertyNamesAndTypes().entrySet()) {
            if (!existing.contains(column.getKey())) {
                database.execSQL("ALTER TABLE contacts ADD COLUMN " + column.getKey() + " " + StorageManager.sqlType(column.getValue()));
            }
        }
    }

    /**
     * A LIKE comparison whose value (from getBoundedLikeValue) is bound, with % and _ taken
     * literally.
     */
    public static String getBoundedLikeStatement() {
        return " LIKE ? ESCAPE '\\'";
    }

    /**
     * The bound value for getBoundedLikeStatement: the text anywhere in the column.
     */
    public static String getBoundedLikeValue(String text) {
        return "%" + text.replace("\\", "\\\\").replace("%", "\\%").replace("_", "\\_") + "%";
    }
}
