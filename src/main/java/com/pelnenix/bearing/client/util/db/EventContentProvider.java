package com.pelnenix.bearing.client.util.db;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.net.Uri;

import com.pelnenix.bearing.client.eventguide.model.EventBasedContentProvider;
import com.pelnenix.bearing.client.model.Event;

/**
 * The content of each event: content://authority/eventOid/entity reads the entity's table (a dash
 * in the entity's name stands for an underscore in the table's). List URIs
 * (content://authority/eventOid/list/name) are only watched, to be told that a list changed.
 */
public class EventContentProvider extends EventBasedContentProvider {
    static final String AUTHORITY = "com.pelnenix.app8GGzMyuB24.event.provider";

    /**
     * A null eventOid is passed on to getUri unchanged; the event overload below does the same for
     * a null event.
     */
    public static Uri.Builder buildEntityUri(String eventOid, String entity) {
        return getUri(AUTHORITY, eventOid, entity);
    }

    public static Uri.Builder buildEntityUri(Event event, String entity) {
        return buildEntityUri(event != null ? event.getOid() : null, entity);
    }

    public static Uri.Builder buildListUri(Event event, String listName) {
        return buildEntityUri(event, "list").appendPath(listName);
    }

    public static void notifyForUri(Uri uri, Event event, ContentResolver contentResolver) {
        contentResolver.notifyChange(uri, null);
    }

    @Override
    public String getTableName() {
        return null;
    }

    @Override
    public String getOidColumn() {
        return "oid";
    }

    /**
     * An update of the notifications with only a published_at marks every notification published
     * up to then as read.
     */
    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        // Only an update whose values hold published_at alone is rewritten. The caller's selection
        // is then ignored, and every row with published_at up to the given one gets read = true.
        // Any other notifications update passes through unchanged.
        if ("notifications".equals(getTableName(uri)) && values.size() == 1 && values.containsKey("published_at")) {
            ContentValues read = new ContentValues();
            read.put("read", true);
            return super.update(uri, read, "published_at <= ?", new String[]{values.getAsString("published_at")});
        }
        return super.update(uri, values, selection, selectionArgs);
    }

    @Override
    protected String getTableName(Uri uri) {
        // Segment 0 is the event oid and segment 1 the entity: .../eventOid/news-items reads table
        // news_items. A URI with fewer than two segments throws IndexOutOfBoundsException.
        return uri.getPathSegments().get(1).replace('-', '_');
    }
}
