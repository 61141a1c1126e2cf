/*
 * Loads the request retries stored for one event through a content provider and presents each
 * stored row as HttpRequestDetails, so the request can be rebuilt and sent again. entries queries
 * the event-scoped URI and wraps a copy of every row. The accessors read columns from that copy,
 * decoding body and context from JSON text. delete removes the row with this entry's oid from the
 * same event URI.
 */
package com.pelnenix.bearing.net.httpclient;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.net.Uri;

import com.pelnenix.util.CCLogger;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public final class CachedHttpRetry implements HttpRequestDetails {
    /**
     * Returns an immutable empty list when the query gives a null cursor or no rows; the finally
     * block closes the cursor on every path, including when building an entry throws.
     */
    public static List<CachedHttpRetry> entries(Context context, String eventOid) {
        Cursor cursor = context.getContentResolver()
                .query(getUri(eventOid), null, null, null, null);
        try {
            if (cursor != null && cursor.moveToFirst()) {
                List<CachedHttpRetry> httpRetries = new ArrayList<CachedHttpRetry>(cursor.getCount());
                do {
                    ContentValues contentValues = new ContentValues();
                    // Each row is copied into its own ContentValues, so entries stay usable after
                    // the cursor is closed.
                    DatabaseUtils.cursorRowToContentValues(cursor, contentValues);
                    httpRetries.add(new CachedHttpRetry(eventOid, contentValues));
                } while (cursor.moveToNext());
                return httpRetries;
            }
            return Collections.emptyList();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    private static final String TAG = "CachedHttpRetry";

    private final String eventOid;
    private ContentValues contentValues;

    private CachedHttpRetry(String eventOid, ContentValues contentValues) {
        this.eventOid = eventOid;
        this.contentValues = contentValues;
    }

    @Override public int httpMethod() {
        // The stored column must be present and numeric, since the Integer result is unboxed to
        // int.
        return contentValues.getAsInteger("httpMethod");
    }

    @Override public String url() {
        return contentValues.getAsString("url");
    }

    @Override public JSONObject body() {
        return getAsJSONObject("body");
    }

    @Override public JSONObject context() {
        return getAsJSONObject("context");
    }

    /**
     * Returns null both when the column is absent and when its text is not valid JSON; only the
     * parse failure is logged.
     */
    private JSONObject getAsJSONObject(String key) {
        try {
            String s = contentValues.getAsString(key);
            if (s != null) {
                return new JSONObject(s);
            }
        } catch (JSONException e) {
            CCLogger.error(TAG, "getAsJSONObject", "Error decoding JSON for " + key, e);
        }
        return null;
    }

    public String oid() {
        return contentValues.getAsString("oid");
    }

    public String callbackClassName() {
        return contentValues.getAsString("callbackClassName");
    }

    private String eventOid() {
        return eventOid;
    }

    public void delete(Context context) {
        // Only the row whose oid column equals this entry's oid is removed, and that oid is passed
        // as a bound selection argument.
        context.getContentResolver().delete(getUri(eventOid()), "oid = ?", new String[]{ oid() });
    }

    private static Uri getUri(String eventOid) {
        return HttpRetryContentProvider.getUri(eventOid).build();
    }
}
