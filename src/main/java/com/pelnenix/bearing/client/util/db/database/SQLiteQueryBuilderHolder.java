/*
 * Holds an SQLiteQueryBuilder together with the database it queries, so callers set the tables and
 * query without passing the database again.
 */
package com.pelnenix.bearing.client.util.db.database;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;

/**
 * A query builder bound to one database, for queries over joined tables.
 */
public class SQLiteQueryBuilderHolder {
    private final SQLiteDatabase database;
    private final SQLiteQueryBuilder builder = new SQLiteQueryBuilder();

    /**
     * Package-private, so only code in this package can create one, such as
     * SQLiteDatabaseHolder.getSQLiteQueryBuilder.
     */
    SQLiteQueryBuilderHolder(SQLiteDatabase database) {
        this.database = database;
    }

    /**
     * Call this before query: the builder queries whatever table or join expression is set here.
     */
    public void setTables(String tables) {
        builder.setTables(tables);
    }

    public Cursor query(String[] projection, String selection, String[] selectionArgs, String groupBy, String having, String sortOrder, String limit) {
        return builder.query(database, projection, selection, selectionArgs, groupBy, having, sortOrder, limit);
    }
}
