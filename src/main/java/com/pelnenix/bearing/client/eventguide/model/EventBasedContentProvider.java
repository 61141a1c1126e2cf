/*
 * Serves query, insert, update and delete over one table of an event's database, choosing the
 * database from the URI's first path segment. A URI with three or more segments is read as naming
 * one row. Its last segment is the oid, which selection and selectionArgs append as an extra
 * condition and argument. Successful writes notify the URI, so cursors that query registered
 * reload.
 */
package com.pelnenix.bearing.client.eventguide.model;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import com.pelnenix.bearing.client.util.db.StorageManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * A provider over one table of each event's database. Its URIs are
 * content://authority/eventOid/path, and content://authority/eventOid/path/oid for one row.
 */
public abstract class EventBasedContentProvider extends ContentProvider {

    public static Uri.Builder getUri(String authority, String eventOid, String path) {
        // appendEncodedPath adds path as given, so it may carry its own slashes.
        return new Uri.Builder().scheme("content").authority(authority).appendPath(eventOid).appendEncodedPath(path);
    }

    public abstract String getTableName();

    public abstract String getOidColumn();

    /**
     * The table a URI reads, by default this provider's one table.
     */
    protected String getTableName(Uri uri) {
        return getTableName();
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    private SQLiteDatabase database(Uri uri) {
        // Each call looks up the database of the event whose oid is the first segment.
        return StorageManager.getInstance().getEventDatabase(uri.getPathSegments().get(0));
    }

    /**
     * Adds the row's oid to the selection when the URI names one row.
     */
    private String selection(Uri uri, String selection) {
        if (uri.getPathSegments().size() < 3) {
            return selection;
        }
        String oidSelection = getOidColumn() + " = ?";
        return selection == null ? oidSelection : "(" + selection + ") AND " + oidSelection;
    }

    private static String[] selectionArgs(Uri uri, String[] selectionArgs) {
        if (uri.getPathSegments().size() < 3) {
            return selectionArgs;
        }
        List<String> args = new ArrayList<>();
        if (selectionArgs != null) {
            args.addAll(Arrays.asList(selectionArgs));
        }
        // The oid goes last to match its placeholder at the end of the selection. In the example
        // above, the arguments become the caller's two, then "7".
        args.add(uri.getLastPathSegment());
        return args.toArray(new String[0]);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        Cursor cursor = database(uri).query(getTableName(uri), projection, selection(uri, selection), selectionArgs(uri, selectionArgs), null, null, sortOrder);
        // Registers the cursor so that notifyChange on this URI tells its observers to reload.
        cursor.setNotificationUri(getContext().getContentResolver(), uri);
        return cursor;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        long id = database(uri).insert(getTableName(uri), null, values);
        // A negative row id means the insert failed, so null is returned and nothing is notified.
        if (id < 0) {
            return null;
        }
        getContext().getContentResolver().notifyChange(uri, null);
        // The new row's URI ends with the oid column's value from values, not SQLite's row id.
        return uri.buildUpon().appendPath(String.valueOf(values.get(getOidColumn()))).build();
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        int count = database(uri).update(getTableName(uri), values, selection(uri, selection), selectionArgs(uri, selectionArgs));
        if (count > 0) {
            getContext().getContentResolver().notifyChange(uri, null);
        }
        return count;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        int count = database(uri).delete(getTableName(uri), selection(uri, selection), selectionArgs(uri, selectionArgs));
        if (count > 0) {
            getContext().getContentResolver().notifyChange(uri, null);
        }
        return count;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }
}
