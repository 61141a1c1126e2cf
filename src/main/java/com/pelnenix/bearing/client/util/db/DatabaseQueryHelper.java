package com.pelnenix.bearing.client.util.db;

import android.database.sqlite.SQLiteDatabase;

import com.pelnenix.bearing.client.annotation.DBContext;
import com.pelnenix.bearing.client.model.Contact;
import com.pelnenix.bearing.client.util.db.database.SQLiteDatabaseHolder;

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
        // Work done here is kept only if it is marked successful before endTransaction.
        database.beginTransaction();
        try {
            // An exception skips the success mark, so the work rolls back and the exception passes
            // to the caller.
            boolean commit = transaction.runWithDb(new SQLiteDatabaseHolder(database));
            if (commit) {
                database.setTransactionSuccessful();
            }
            return commit;
        } finally {
            // Always ends the transaction, on return or throw, so the database is never left
            // inside one.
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
        // Only adds columns; existing columns and rows are left as they are.
        StorageManager.ensureColumns(database, "contacts", new Contact().propertyNamesAndTypes());
    }

    /**
     * A LIKE comparison whose value (from getBoundedLikeValue) is bound, with % and _ taken
     * literally.
     */
    public static String getBoundedLikeStatement() {
        // The backslash is the escape character that getBoundedLikeValue uses.
        return " LIKE ? ESCAPE '\\'";
    }

    /**
     * The bound value for getBoundedLikeStatement: the text anywhere in the column.
     */
    public static String getBoundedLikeValue(String text) {
        // Backslashes are escaped first, so the escapes added for % and _ are not doubled. For
        // example, 5%_a becomes %5\%\_a%.
        return "%" + text.replace("\\", "\\\\").replace("%", "\\%").replace("_", "\\_") + "%";
    }
}
