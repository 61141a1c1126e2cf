/*
 * Opens and versions the game database file for the content provider, but makes its tables only
 * while the "game" feature setting is on. onCreate builds the seven game tables plus game_version,
 * and GameVersion writes one version row into it. onOpen checks for the achievements table on
 * every open and runs onCreate when the feature is on and the table is missing. onUpgrade drops
 * every game table and rebuilds them, so a version change discards all stored game data.
 */
package com.pelnenix.bearing.game.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;

import com.pelnenix.bearing.client.ApplicationSettings;

public class GameDatabaseHelper extends SQLiteOpenHelper {
    private static final String DB_NAME = "game.db";
    /**
     * Changing this number makes SQLiteOpenHelper run onUpgrade, which drops and recreates every
     * table.
     */
    private static final int DB_VERSION = 13;
    GameVersion gameVersion = new GameVersion();

    public GameDatabaseHelper(Context context) {
        super(context, DB_NAME, null, DB_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // If the feature is off at first open, the database is still stamped with DB_VERSION but
        // has no tables; onOpen makes them at the first open with the feature on.
        if(ApplicationSettings.isFeatureEnabled("game")) {
            db.execSQL("CREATE TABLE achievements " +
                    "(event_oid varchar(255) NOT NULL," +
                    "uid varchar(255) NOT NULL," +
                    "category_uid  varchar(255) NOT NULL," +
                    "name varchar(255) NOT NULL," +
                    "completion_title varchar(255) NOT NULL," +
                    "completion_text text," +
                    "points INTEGER," +
                    "position INTEGER)");
            db.execSQL("CREATE TABLE categories " +
                    "(event_oid varchar(255) NOT NULL," +
                    "uid varchar(255) NOT NULL," +
                    "name varchar(255) NOT NULL," +
                    "position INTEGER)");
            db.execSQL("CREATE TABLE game_info " +
                    "(event_oid varchar(255) NOT NULL," +
                    "enabled INTEGER," +
                    "ends_at datetime," +
                    "end_date datetime," +
                    "end_time datetime," +
                    "time_zone varchar(255))");
            db.execSQL("CREATE TABLE rule_actions" +
                    "(event_oid varchar(255) NOT NULL," +
                    "achievement_uid varchar(255) NOT NULL," +
                    "trigger_name varchar(255) NOT NULL," +
                    "times INTEGER)");
            // score defaults to 0 because the provider's "score = score + ?" would stay NULL on a
            // row inserted without a score.
            db.execSQL("CREATE TABLE player (" +
                    "event_oid varchar(255) NOT NULL," +
                    "uuid varchar(255)," +
                    "anonymous_access_token varchar(255)," +
                    "rank integer," +
                    "score integer default 0," +
                    "player_visible boolean," +
                    "visible boolean," +
                    "game_opt_out boolean," +
                    "is_local boolean)");
            // The provider's progress update raises completed by one per call and stops when it
            // reaches total.
            db.execSQL("CREATE TABLE player_progress " +
                    "(event_oid varchar(255) NOT NULL," +
                    "player_uuid varchar(255) NOT NULL," +
                    "achievement_uid varchar(255) NOT NULL," +
                    "trigger_name varchar(255) NOT NULL," +
                    "total INTEGER," +
                    "completed INTEGER)");

            db.execSQL("CREATE TABLE player_actions " +
                    "(event_oid varchar(255) NOT NULL," +
                    "player_uuid varchar(255) NOT NULL," +
                    "uuid varchar(255) NOT NULL," +
                    "trigger_name varchar(255) NOT NULL," +
                    "triggered_at varchar(255) NOT NULL)");

            db.execSQL("CREATE TABLE IF NOT EXISTS game_version (game_db_version real)");

            // Writes the single row that holds 1.0, once game_version exists.
            gameVersion.insertVersion(db);
        }
    }

    @Override
    public void onOpen(SQLiteDatabase db) {
        super.onOpen(db);
        // The achievements table is the marker: a count of 0 in sqlite_master means the tables
        // were never made.
        if (ApplicationSettings.isFeatureEnabled("game") && DatabaseUtils.queryNumEntries(db, "sqlite_master", "type = 'table' AND name = 'achievements'") == 0) {
            onCreate(db);
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // With the feature off, the existing tables and their data are left untouched.
        if(!ApplicationSettings.isFeatureEnabled("game")) return;
        db.execSQL("DROP TABLE IF EXISTS achievements");
        db.execSQL("DROP TABLE IF EXISTS categories");

        db.execSQL("DROP TABLE IF EXISTS game_info");
        db.execSQL("DROP TABLE IF EXISTS rule_actions");
        db.execSQL("DROP TABLE IF EXISTS player");
        // user_progress is dropped only when upgrading from version 1.
        if (oldVersion == 1) {
            db.execSQL("DROP TABLE IF EXISTS user_progress");
        }
        db.execSQL("DROP TABLE IF EXISTS player_progress");

        db.execSQL("DROP TABLE IF EXISTS player_actions");

        db.execSQL("DROP TABLE IF EXISTS game_version");


        // Rebuilds the schema empty, so all earlier rows are lost.
        onCreate(db);
    }

    /**
     * Writes the game_version row, first confirming through sqlite_master that the table exists.
     */
    class GameVersion {
        void insertVersion(SQLiteDatabase db) {
            try {
                // A missing table or a SQLiteException skips the row without aborting onCreate.
                if (!hasTable(db)) return;

                ContentValues value = getVersion();
                db.insert("game_version", null, value);
            }catch (SQLiteException exception){
            }
        }

        ContentValues getVersion() {
            int keyPairs = 1;
            // The capacity is 1 because only game_version is stored.
            ContentValues value = new ContentValues(keyPairs);
            value.put("game_db_version", 1.0f);
            return value;
        }

        /**
         * The table name is bound as a parameter, and any row returned means the table exists; a
         * SQLiteException leaves the result false.
         */
        private boolean hasTable(SQLiteDatabase db) {
            boolean hasTable = false;

            Cursor cursor = null;
            try {
                String[] selectionValues = {"game_version"};
                cursor = db.rawQuery("SELECT name " +
                                "FROM sqlite_master " +
                                "WHERE type='table' AND name = ?",
                        selectionValues);
                if(cursor != null && cursor.getCount() > 0) {
                    hasTable = true;
                }
            } catch (SQLiteException exception) {
            } finally {
                if (cursor != null) cursor.close();
            }

            return hasTable;
        }
    }
}
