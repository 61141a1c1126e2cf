/*
 * Exposes the seven game tables in SQLite as content URIs, so callers read and write them through
 * a ContentResolver. A path such as game/<table>/, game/<table>/<id> or game/update/<table>/ is
 * matched to a code in the static UriMatcher. getTableName turns that code into a table name, and
 * getType marks the two update paths. update uses that mark to run an increment statement instead
 * of a plain UPDATE. Every write that changes rows calls notifyChange, which reaches cursors
 * registered in query. The shared static helper is set in onCreate and must exist before any other
 * call.
 */
package com.pelnenix.bearing.game.content;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.net.Uri;

import com.pelnenix.bearing.game.db.GameDatabaseHelper;
import com.pelnenix.util.CCLogger;

import java.util.ConcurrentModificationException;

public class GameContentProvider extends ContentProvider {
    private static final String TAG = GameContentProvider.class.getSimpleName();

    /**
     * The URIs built by getUri and getUpdateUri and the patterns registered below all use this
     * authority, so they must stay in step.
     */
    private static final String AUTHORITY = "com.pelnenix.app8GGzMyuB24.game.provider";

    private static final UriMatcher uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);

    /**
     * Codes in the 1xx range are whole tables, 2xx are single-row paths and 3xx are increment
     * paths; getTableName maps each group to the same table.
     */
    private static final int ACHIEVEMENTS = 100;
    private static final int CATEGORIES = 101;
    private static final int GAME_INFO = 102;
    private static final int RULE_ACTIONS = 103;
    private static final int PLAYER_PROGRESS = 104;
    private static final int PLAYER = 105;
    private static final int PLAYER_ACTIONS = 106;
    private static final int PLAYER_PROGRESS_UPDATE = 304;
    private static final int PLAYER_UPDATE = 305;
    private static final int ACHIEVEMENT_ID = 200;
    private static final int CATEGORY_ID = 201;
    private static final int GAME_ID = 202;
    private static final int RULE_ID = 203;
    private static final int PLAYER_PROGRESS_ID = 204;
    private static final int PLAYER_ID = 205;
    private static final int PLAYER_ACTION_ID = 206;
    /**
     * getType returns these strings for the update paths, and update compares against them to
     * choose its increment SQL.
     */
    public static final String PLAYER_UPDATE_TYPE = "playerUpdateType";
    public static final String PLAYER_PROGRESS_UPDATE_TYPE = "playerProgressUpdateType";

    /**
     * Static, so every provider instance shares the helper created by the most recent onCreate.
     */
    private static GameDatabaseHelper database;

    /**
     * For example "achievements" gives "game/achievements/", which is the path getUri builds.
     */
    private static String getBasePath(String model) {
        return "game/" + model + "/";
    }

    /**
     * UriMatcher's "#" matches one numeric segment, as in game/achievements/7; the id is not added
     * to any WHERE clause, so only the caller's selection filters rows.
     */
    private static String getItemBasePath(String model) {
        return getBasePath(model) + "#";
    }

    /**
     * For example "player" gives "game/update/player/", which matches PLAYER_UPDATE.
     */
    private static String getUpdateBasePath(String model) {
        return "game/update/" + model + "/";
    }

    static {
        String authority = AUTHORITY;
        uriMatcher.addURI(authority, getBasePath("achievements"), ACHIEVEMENTS);
        uriMatcher.addURI(authority, getItemBasePath("achievements"), ACHIEVEMENT_ID);
        uriMatcher.addURI(authority, getBasePath("categories"), CATEGORIES);
        uriMatcher.addURI(authority, getItemBasePath("categories"), CATEGORY_ID);
        uriMatcher.addURI(authority, getBasePath("game_info"), GAME_INFO);
        uriMatcher.addURI(authority, getItemBasePath("game_info"), GAME_ID);
        uriMatcher.addURI(authority, getBasePath("rule_actions"), RULE_ACTIONS);
        uriMatcher.addURI(authority, getItemBasePath("rule_actions"), RULE_ID);
        uriMatcher.addURI(authority, getBasePath("player_progress"), PLAYER_PROGRESS);
        uriMatcher.addURI(authority, getItemBasePath("player_progress"), PLAYER_PROGRESS_ID);
        uriMatcher.addURI(authority, getUpdateBasePath("player_progress"), PLAYER_PROGRESS_UPDATE);
        uriMatcher.addURI(authority, getBasePath("player"), PLAYER);
        uriMatcher.addURI(authority, getItemBasePath("player"), PLAYER_ID);
        uriMatcher.addURI(authority, getUpdateBasePath("player"), PLAYER_UPDATE);
        uriMatcher.addURI(authority, getBasePath("player_actions"), PLAYER_ACTIONS);
        uriMatcher.addURI(authority, getItemBasePath("player_actions"), PLAYER_ACTION_ID);
    }

    public static Uri getUri(String model) {
        return Uri.parse("content://" + AUTHORITY + "/" + getBasePath(model));
    }

    public static Uri getUpdateUri(String model) {
        return Uri.parse("content://" + AUTHORITY + "/" + getUpdateBasePath(model));
    }

    @Override
    public boolean onCreate() {
        database = new GameDatabaseHelper(getContext());
        return false;
    }

    /**
     * An unknown URI throws IllegalArgumentException from getTableName. The notification URI lets
     * the returned cursor observe notifyChange calls made for that same URI.
     */
    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
                        String sortOrder) {
        String tableName = getTableName(uri);
        SQLiteDatabase sqLiteDatabase = database.getWritableDatabase();
        Cursor cursor = sqLiteDatabase.query(tableName, projection, selection, selectionArgs, null, null, sortOrder);
        if (cursor != null) {
            ContentResolver contentResolver = getContentResolver();
            if (contentResolver != null) {
                cursor.setNotificationUri(contentResolver, uri);
            }
        }

        return cursor;
    }

    /**
     * Only the two update paths get a type and every other URI gets null; update treats null as a
     * plain update.
     */
    @Override
    public String getType(Uri uri) {
        String type = null;
        switch (uriMatcher.match(uri)) {
            case PLAYER_PROGRESS_UPDATE:
                type = PLAYER_PROGRESS_UPDATE_TYPE;
                break;
            case PLAYER_UPDATE:
                type = PLAYER_UPDATE_TYPE;
                break;
        }
        return type;
    }

    /**
     * SQLiteDatabase.insert returns -1 on failure, leaving Uri.EMPTY. Otherwise the new rowid is
     * appended to the table URI, e.g. id 12 in player gives .../game/player/12, which matches
     * PLAYER_ID.
     */
    @Override
    public Uri insert(Uri uri, ContentValues values) {
        String tableName = getTableName(uri);
        SQLiteDatabase sqLiteDatabase = database.getWritableDatabase();
        long id = sqLiteDatabase.insert(tableName, null, values);
        Uri insertUri = Uri.EMPTY;
        if(id >= 0){
            insertUri = ContentUris.withAppendedId(getUri(tableName), id);
            notifyChange(uri);
        }
        return insertUri;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        String tableName = getTableName(uri);
        SQLiteDatabase sqLiteDatabase = database.getWritableDatabase();
        int numberOfRows = 0;
        // A SQLiteException is logged and swallowed, so the caller sees 0 rows and no notification
        // is sent.
        try{
            numberOfRows = sqLiteDatabase.delete(tableName, selection, selectionArgs);
        } catch (SQLiteException e){
            CCLogger.error(TAG, e.getMessage());
        }
        if (numberOfRows > 0) {
            notifyChange(uri);
        }
        return numberOfRows;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        String tableName = getTableName(uri);
        SQLiteDatabase sqLiteDatabase = database.getWritableDatabase();
        int rowCount = 0;
        String recordCntQuery;
        // A non-null type means the URI was an update path, and that selects one of the two
        // increment statements below.
        String type = getType(uri);
        if (PLAYER_PROGRESS_UPDATE_TYPE.equals(type)) {
            // Wrapping selection in parentheses keeps an OR in it from escaping the AND. With
            // completed 2 and total 3, one call sets completed to 3; the next call matches no row,
            // returns 0 and sends no notification. values is ignored here.
            recordCntQuery = "UPDATE " + tableName + " SET completed = completed + 1 WHERE (" + selection + ") AND completed < total";
            Object[] bindArgs = toBindArgs(selectionArgs);
            sqLiteDatabase.execSQL(recordCntQuery, bindArgs);
            rowCount = getUpdated(sqLiteDatabase);
        } else if(PLAYER_UPDATE_TYPE.equals(type)) {
            // With null values nothing runs and 0 is returned.
            if(values != null) {
                recordCntQuery = "UPDATE " + tableName + " SET score = score + ? WHERE " + selection;
                Object[] selectionBindArgs = toBindArgs(selectionArgs);
                // The score placeholder comes before the selection's placeholders, so pointsToAdd
                // goes first and the selection args shift right by one: {"u1"} with 5 points
                // becomes {5, "u1"}.
                Object[] bindArgs = new Object[selectionBindArgs.length + 1];
                bindArgs[0] = values.getAsInteger("pointsToAdd");
                System.arraycopy(selectionBindArgs, 0, bindArgs, 1, selectionBindArgs.length);
                // execSQL returns no count, so getUpdated reads it back afterwards.
                sqLiteDatabase.execSQL(recordCntQuery, bindArgs);
                rowCount = getUpdated(sqLiteDatabase);
            }
        }else {
            rowCount =  sqLiteDatabase.update(tableName, values, selection, selectionArgs);
        }
        if (rowCount > 0) {
            // An update path's rows are read through the table's own uri, so that is the one told.
            notifyChange(type != null ? getUri(tableName) : uri);
        }
        return rowCount;
    }

    /**
     * execSQL takes Object[] bind args, and a null selectionArgs becomes an empty array so the
     * copy and the length arithmetic above still work.
     */
    private static Object[] toBindArgs(String[] selectionArgs) {
        if (selectionArgs == null) {
            return new Object[0];
        }
        Object[] bindArgs = new Object[selectionArgs.length];
        System.arraycopy(selectionArgs, 0, bindArgs, 0, selectionArgs.length);
        return bindArgs;
    }

    /**
     * SQLite's changes() reports the rows changed by the most recent INSERT, UPDATE or DELETE on
     * this connection, so this must run right after the execSQL it measures and on the same
     * database.
     */
    private int getUpdated(SQLiteDatabase sqLiteDatabase) {
        int updatedCnt = 0;
        Cursor cursor = null;
        try{
            cursor = sqLiteDatabase.rawQuery("select changes()", null);
            if(cursor != null && cursor.moveToFirst())
                updatedCnt = (int)cursor.getLong(0);
        } finally {
            if(cursor != null)
                cursor.close();
        }
        return updatedCnt;
    }

    @Override
    public int bulkInsert(Uri uri, ContentValues[] values) {
        String tableName = getTableName(uri);
        SQLiteDatabase sqLiteDatabase = database.getWritableDatabase();
        long insertedCount = 0;

        // All rows commit together or none do; the loop also runs inside one transaction rather
        // than one per insert.
        sqLiteDatabase.beginTransaction();
        try {
            for (ContentValues value : values) {
                // insertOrThrow throws on failure, which skips setTransactionSuccessful, and
                // endTransaction then rolls back every row inserted so far.
                long id = sqLiteDatabase.insertOrThrow(tableName,null, value);
                if(id < 0){
                    break;
                }
                insertedCount++;
            }
            if(insertedCount >= 0){
                sqLiteDatabase.setTransactionSuccessful();
                notifyChange(uri);
            }
        }finally {
            // endTransaction commits only if setTransactionSuccessful ran; otherwise it rolls
            // back.
            sqLiteDatabase.endTransaction();

        }
        return (int)insertedCount;
    }

    /**
     * Table, single-row and update codes map to one table name, and a URI that matches no code
     * throws IllegalArgumentException.
     */
    private String getTableName(Uri uri){
        String tableName = null;
        switch (uriMatcher.match(uri)) {
            case ACHIEVEMENTS:
            case ACHIEVEMENT_ID:
                tableName = "achievements";
                break;
            case CATEGORIES:
            case CATEGORY_ID:
                tableName = "categories";
                break;
            case GAME_INFO:
            case GAME_ID:
                tableName = "game_info";
                break;
            case RULE_ACTIONS:
            case RULE_ID:
                tableName = "rule_actions";
                break;
            case PLAYER_PROGRESS:
            case PLAYER_PROGRESS_ID:
            case PLAYER_PROGRESS_UPDATE:
                tableName = "player_progress";
                break;
            case PLAYER:
            case PLAYER_ID:
            case PLAYER_UPDATE:
                tableName = "player";
                break;
            case PLAYER_ACTIONS:
            case PLAYER_ACTION_ID:
                tableName = "player_actions";
                break;
            default:
                throw new IllegalArgumentException("Unknown URI: " + uri);
        }
        return tableName;
    }

    /**
     * getContext can be null, so the callers skip notification and cursor registration when no
     * resolver is available.
     */
    private ContentResolver getContentResolver() {
        Context context = getContext();
        return context == null ? null : context.getContentResolver();
    }

    private void notifyChange(Uri uri) {
        ContentResolver contentResolver = getContentResolver();
        if (contentResolver != null) {
            try{
                // Swallowing the exception stops a failed notification from failing a write that
                // has already been stored.
                contentResolver.notifyChange(uri, null);
            } catch (ConcurrentModificationException ignored) {}
        }
    }
}
