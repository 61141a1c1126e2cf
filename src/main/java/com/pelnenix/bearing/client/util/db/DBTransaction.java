package com.pelnenix.bearing.client.util.db;

import com.pelnenix.bearing.client.util.db.database.SQLiteDatabaseHolder;

/**
 * Work done inside one database transaction; it commits only when runWithDb returns true.
 */
public abstract class DBTransaction {
    /**
     * Returning false rolls back everything done here, and so does a thrown exception.
     */
    public abstract boolean runWithDb(SQLiteDatabaseHolder dbHolder);
}
