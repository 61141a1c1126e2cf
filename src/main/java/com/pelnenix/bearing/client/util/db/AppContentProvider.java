/*
 * Exposes the app database's events table for reading through a content URI, and builds the URIs
 * for the whole table and for one event by oid; insert, update and delete change nothing.
 */
package com.pelnenix.bearing.client.util.db;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import com.pelnenix.bearing.client.annotation.DBContext;
import com.pelnenix.bearing.client.model.Event;

/**
 * The app's events: content://authority/events, and .../events/oid for one event (which reads that
 * event alone), whose URI is also told when the event's content changes.
 */
public class AppContentProvider extends ContentProvider {
    private static final String AUTHORITY = "com.pelnenix.app8GGzMyuB24.app.provider";

    public static Uri getEventsUri() {
        return new Uri.Builder().scheme("content").authority(AUTHORITY).appendPath("events").build();
    }

    public static Uri getEventUri(Event event) {
        return getEventsUri().buildUpon().appendPath(event.getOid()).build();
    }

    @Override
    public boolean onCreate() {
        // Nothing to set up here; the database is fetched from StorageManager on each query.
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // A second path segment is the event oid and replaces any caller selection: .../events/abc
        // queries oid = ? with abc.
        if (uri.getPathSegments().size() > 1) {
            selection = "oid = ?";
            selectionArgs = new String[]{uri.getLastPathSegment()};
        }
        Cursor cursor = StorageManager.getInstance().getDatabase(DBContext.DBContextType.APP)
                .query("events", projection, selection, selectionArgs, null, null, sortOrder);
        // Registers the cursor for change notifications on the queried URI, so a change notified
        // on it reaches the cursor's observers.
        cursor.setNotificationUri(getContext().getContentResolver(), uri);
        return cursor;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }
}
