package com.pelnenix.bearing.game.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;

import com.pelnenix.bearing.client.ApplicationSettings;
import com.newrelic.agent.android.instrumentation.SQLiteInstrumentation;

/**
 * Opens game.db. The tables exist only while the "game" feature is enabled at create or upgrade
 * time.
 */
public class GameDatabaseHelper extends SQLiteOpenHelper {
    private static final String DB_NAME = "game.db";
    /**
     * Raising this number runs onUpgrade, which drops every game table and recreates it, so all
     * local game data is lost.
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
            if(!(db instanceof SQLiteDatabase)) {
                db.execSQL("CREATE TABLE achievements " +
                        "(event_oid varchar(255) NOT NULL," +
                        "uid varchar(255) NOT NULL," +
                        "category_uid  varchar(255) NOT NULL," +
                        "name varchar(255) NOT NULL," +
                        "completion_title varchar(255) NOT NULL," +
                        "completion_text text," +
                        "points INTEGER," +
                        "position INTEGER)");
            } else {
                SQLiteInstrumentation.execSQL((SQLiteDatabase)db, "CREATE TABLE achievements " +
                        "(event_oid varchar(255) NOT NULL," +
                        "uid varchar(255) NOT NULL," +
                        "category_uid  varchar(255) NOT NULL," +
                        "name varchar(255) NOT NULL," +
                        "completion_title varchar(255) NOT NULL," +
                        "completion_text text," +
                        "points INTEGER," +
                        "position INTEGER)");
            }
            if(!(db instanceof SQLiteDatabase)) {
                db.execSQL("CREATE TABLE categories " +
                        "(event_oid varchar(255) NOT NULL," +
                        "uid varchar(255) NOT NULL," +
                        "name varchar(255) NOT NULL," +
                        "position INTEGER)");
            } else {
                SQLiteInstrumentation.execSQL((SQLiteDatabase)db, "CREATE TABLE categories " +
                        "(event_oid varchar(255) NOT NULL," +
                        "uid varchar(255) NOT NULL," +
                        "name varchar(255) NOT NULL," +
                        "position INTEGER)");
            }
            if(!(db instanceof SQLiteDatabase)) {
                db.execSQL("CREATE TABLE game_info " +
                        "(event_oid varchar(255) NOT NULL," +
                        "enabled INTEGER," +
                        "ends_at datetime," +
                        "end_date datetime," +
                        "end_time datetime," +
                        "time_zone varchar(255))");
            }else {
                SQLiteInstrumentation.execSQL((SQLiteDatabase)db, "CREATE TABLE game_info " +
                        "(event_oid varchar(255) NOT NULL," +
                        "enabled INTEGER," +
                        "ends_at datetime," +
                        "end_date datetime," +
                        "end_time datetime," +
                        "time_zone varchar(255))");
            }
            if(!(db instanceof SQLiteDatabase)) {
                db.execSQL("CREATE TABLE rule_actions" +
                        "(event_oid varchar(255) NOT NULL," +
                        "achievement_uid varchar(255) NOT NULL," +
                        "trigger_name varchar(255) NOT NULL," +
                        "times INTEGER)");
            } else {
                SQLiteInstrumentation.execSQL((SQLiteDatabase) db, "CREATE TABLE rule_actions" +
                        "(event_oid varchar(255) NOT NULL," +
                        "achievement_uid varchar(255) NOT NULL," +
                        "trigger_name varchar(255) NOT NULL," +
                        "times INTEGER)");
            }
            if(!(db instanceof SQLiteDatabase)) {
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
            } else {
                SQLiteInstrumentation.execSQL((SQLiteDatabase)db, "CREATE TABLE player (" +
                        "event_oid varchar(255) NOT NULL," +
                        "uuid varchar(255)," +
                        "anonymous_access_token varchar(255)," +
                        "rank integer," +
                        "score integer default 0," +
                        "player_visible boolean," +
                        "visible boolean," +
                        "game_opt_out boolean," +
                        "is_local boolean)");
            }
            if(!(db instanceof SQLiteDatabase)) {
                db.execSQL("CREATE TABLE player_progress " +
                        "(event_oid varchar(255) NOT NULL," +
                        "player_uuid varchar(255) NOT NULL," +
                        "achievement_uid varchar(255) NOT NULL," +
                        "trigger_name varchar(255) NOT NULL," +
                        "total INTEGER," +
                        "completed INTEGER)");
            } else {
                SQLiteInstrumentation.execSQL((SQLiteDatabase)db, "CREATE TABLE player_progress " +
                        "(event_oid varchar(255) NOT NULL," +
                        "player_uuid varchar(255) NOT NULL," +
                        "achievement_uid varchar(255) NOT NULL," +
                        "trigger_name varchar(255) NOT NULL," +
                        "total INTEGER," +
                        "completed INTEGER)");
            }

            if(!(db instanceof SQLiteDatabase)) {
                db.execSQL("CREATE TABLE player_actions " +
                        "(event_oid varchar(255) NOT NULL," +
                        "player_uuid varchar(255) NOT NULL," +
                        "uuid varchar(255) NOT NULL," +
                        "trigger_name varchar(255) NOT NULL," +
                        "triggered_at varchar(255) NOT NULL)");
            } else {
                SQLiteInstrumentation.execSQL((SQLiteDatabase)db, "CREATE TABLE player_actions " +
                        "(event_oid varchar(255) NOT NULL," +
                        "player_uuid varchar(255) NOT NULL," +
                        "uuid varchar(255) NOT NULL," +
                        "trigger_name varchar(255) NOT NULL," +
                        "triggered_at varchar(255) NOT NULL)");
            }

            if(!(db instanceof SQLiteDatabase)) {
                // IF NOT EXISTS keeps this harmless, since onUpgrade drops game_version before
                // calling onCreate again.
                db.execSQL("CREATE TABLE IF NOT EXISTS game_version (game_db_version real)");
            } else {
                SQLiteInstrumentation.execSQL((SQLiteDatabase)db,"CREATE TABLE IF NOT EXISTS game_version (game_db_version real)");
            }

            // Must run after the game_version table is created. insertVersion skips silently when
            // the table is absent.
            gameVersion.insertVersion(db);
        }
    }

    @Override
    public void onOpen(SQLiteDatabase db) {
        super.onOpen(db);
        if (ApplicationSettings.isFeatureEnabled("game") && DatabaseUtils.queryNumEntries(db, "sqlite_master", "type = 'table' AND name = 'achievements'") == 0) {
            onCreate(db);
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // With the feature off, an upgrade leaves the old tables untouched while the helper still
        // records the new version.
        if(!ApplicationSettings.isFeatureEnabled("game")) return;
        if(!(db instanceof SQLiteDatabase)) {
            db.execSQL("DROP TABLE IF EXISTS achievements");
        } else {
            SQLiteInstrumentation.execSQL((SQLiteDatabase)db, "DROP TABLE IF EXISTS achievements");
        }
        if(!(db instanceof SQLiteDatabase)) {
            db.execSQL("DROP TABLE IF EXISTS categories");
        } else {
            SQLiteInstrumentation.execSQL((SQLiteDatabase)db, "DROP TABLE IF EXISTS categories");
        }

        if(!(db instanceof SQLiteDatabase)) {
            db.execSQL("DROP TABLE IF EXISTS game_info");
        } else {
            SQLiteInstrumentation.execSQL((SQLiteDatabase)db, "DROP TABLE IF EXISTS game_info");
        }
        if(!(db instanceof SQLiteDatabase)) {
            db.execSQL("DROP TABLE IF EXISTS rule_actions");
        } else {
            SQLiteInstrumentation.execSQL((SQLiteDatabase)db, "DROP TABLE IF EXISTS rule_actions");
        }
        if(!(db instanceof SQLiteDatabase)) {
            db.execSQL("DROP TABLE IF EXISTS player");
        } else {
            SQLiteInstrumentation.execSQL((SQLiteDatabase)db, "DROP TABLE IF EXISTS player");
        }
        // user_progress is dropped only when coming from version 1. Databases from later versions
        // are assumed not to have it.
        if (oldVersion == 1) {
            if(!(db instanceof SQLiteDatabase)) {
                db.execSQL("DROP TABLE IF EXISTS user_progress");
            } else {
                SQLiteInstrumentation.execSQL((SQLiteDatabase)db, "DROP TABLE IF EXISTS user_progress");
            }
        }
        if(!(db instanceof SQLiteDatabase)) {
            db.execSQL("DROP TABLE IF EXISTS player_progress");
        } else {
            SQLiteInstrumentation.execSQL((SQLiteDatabase)db, "DROP TABLE IF EXISTS player_progress");
        }

        if(!(db instanceof SQLiteDatabase)) {
            db.execSQL("DROP TABLE IF EXISTS player_actions");
        } else {
            SQLiteInstrumentation.execSQL((SQLiteDatabase)db, "DROP TABLE IF EXISTS player_actions");
        }

        if(!(db instanceof SQLiteDatabase)) {
            db.execSQL("DROP TABLE IF EXISTS game_version");
        } else {
            SQLiteInstrumentation.execSQL((SQLiteDatabase)db, "DROP TABLE IF EXISTS game_version");
        }


        // Rebuilds the full schema and the version row after every table is dropped.
        onCreate(db);
    }

    class GameVersion {
        void insertVersion(SQLiteDatabase db) {
            try {
                // Checking for the table first, and catching SQLiteException, make a missing or
                // failing version table a silent no-op instead of aborting creation.
                if (!hasTable(db)) return;

                ContentValues value = getVersion();
                if(!(db instanceof SQLiteDatabase)) {
                    db.insert("game_version", null, value);
                } else {
                    SQLiteInstrumentation.insert((SQLiteDatabase)db,"game_version", null, value);
                }
            }catch (SQLiteException exception){
            }
        }

        /**
         * Always writes 1.0, independent of DB_VERSION. Each onCreate adds exactly one row to a
         * freshly created table.
         */
        ContentValues getVersion() {
            int keyPairs = 1;
            ContentValues value = new ContentValues(keyPairs);
            value.put("game_db_version", 1.0f);
            return value;
        }

        private boolean hasTable(SQLiteDatabase db) {
            boolean hasTable = false;

            Cursor cursor = null;
            try {
                String[] selectionValues = {"game_version"};
                if(!(db instanceof SQLiteDatabase)) {
                    cursor = db.rawQuery("SELECT name " +
                                    "FROM sqlite_master " +
                                    "WHERE type='table' AND name = ?",
                            selectionValues);
                } else {
                    cursor = SQLiteInstrumentation.rawQuery((SQLiteDatabase)db, "SELECT name " +
                                    "FROM sqlite_master " +
                                    "WHERE type='table' AND name = ?",
                            selectionValues);
                }
                // Any matching row in sqlite_master means the table exists. Errors leave the
                // result false.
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
