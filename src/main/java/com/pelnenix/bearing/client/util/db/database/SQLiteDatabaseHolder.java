package com.pelnenix.bearing.client.util.db.database;

import android.database.sqlite.SQLiteDatabase;

/**
 * An open database as the app's storage code hands it around.
 */
public class SQLiteDatabaseHolder {
    private final SQLiteDatabase database;

    public SQLiteDatabaseHolder(SQLiteDatabase database) {
        this.database = database;
    }

    public SQLiteDatabase getDatabase() {
        return database;
    }

    /**
     * Lets other writers in during a long transaction.
     */
    public void yieldIfContendedSafely() {
        // Only has effect inside a transaction. It may commit the work so far and open a new
        // transaction, so code must not rely on rolling back past this call.
        database.yieldIfContendedSafely();
    }

    /**
     * A new builder per call, so tables set for one query don't carry over to the next.
     */
    public SQLiteQueryBuilderHolder getSQLiteQueryBuilder() {
        return new SQLiteQueryBuilderHolder(database);
    }
}
