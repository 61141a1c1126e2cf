/*
 * Runs the event database migration that StorageManager provides and turns its outcome into a
 * status instead of an exception. A full disk is reported apart from every other runtime failure,
 * and both cases are logged with the event's oid.
 */
package com.pelnenix.bearing.client.util.db;

import android.database.sqlite.SQLiteFullException;

import com.pelnenix.util.CCLogger;

/**
 * Brings a downloaded event's database to the current schema before the event is opened.
 */
public class EventDatabaseMigrationUtility {

    public enum MigrationStatus {
        SUCCESS,
        OUT_OF_SPACE_ERROR,
        GENERAL_ERROR
    }

    public static MigrationStatus migrateEventDatabase(String eventOid) {
        try {
            StorageManager.getInstance().migrateEventDatabase(eventOid);
            return MigrationStatus.SUCCESS;
        } catch (SQLiteFullException e) {
            CCLogger.error(EventDatabaseMigrationUtility.class.getSimpleName(), "migrateEventDatabase", "no room for " + eventOid, e);
            // SQLiteFullException is a RuntimeException, so its catch has to come before the
            // general one for this status to be reachable.
            return MigrationStatus.OUT_OF_SPACE_ERROR;
        } catch (RuntimeException e) {
            CCLogger.error(EventDatabaseMigrationUtility.class.getSimpleName(), "migrateEventDatabase", "failed for " + eventOid, e);
            return MigrationStatus.GENERAL_ERROR;
        }
    }
}
