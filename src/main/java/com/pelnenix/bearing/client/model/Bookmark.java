/*
 * Bookmarks are found by the bookmarked entity's table name and oid rather than by their own oid.
 * Creating or deleting one first changes the local row, and only when that succeeds sends the
 * change to the hub through CompassHubHandler and notifies observers of the selected event's
 * bookmarks list. toggleBookmark picks one of the two by checking for an existing row.
 */
package com.pelnenix.bearing.client.model;

import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.global.service.CompassUriBuilder;
import com.pelnenix.bearing.client.util.db.EventContentProvider;
import com.pelnenix.bearing.net.queue.CompassHubHandler;

import java.util.LinkedHashMap;

/**
 * An entity the user bookmarked. Bookmarks are kept locally and sent to the hub, queued while they
 * can't be sent; a change is told under the event's "bookmarks" list URI.
 */
@DatabaseTable(tableName = "bookmarks")
public class Bookmark extends SyncObject implements IUpSyncable {

    @Override
    public LinkedHashMap<String, Class<?>> propertyNamesAndTypes() {
        LinkedHashMap<String, Class<?>> names = super.propertyNamesAndTypes();
        names.put("entity_table_name", String.class);
        names.put("entity_record_oid", String.class);
        return names;
    }

    @Override
    public String[] upSyncedFields() {
        // Only the oid and the two columns naming the bookmarked entity are sent up.
        return new String[]{"oid", "entity_table_name", "entity_record_oid"};
    }

    private static Bookmark find(String tableName, String oid) {
        return findFirstByCriteria(Bookmark.class, "entity_table_name = ? AND entity_record_oid = ?", tableName, oid);
    }

    public static boolean isBookmark(String tableName, String oid) {
        return find(tableName, oid) != null;
    }

    /**
     * Bookmarks the entity or removes its bookmark; true when it is now bookmarked.
     */
    public static boolean toggleBookmark(String tableName, String oid) {
        // Example: for an existing bookmark whose delete succeeds, deleteBookmarkAndSync returns
        // true and the toggle returns false; if the delete fails, the toggle returns true because
        // the bookmark is still there.
        return isBookmark(tableName, oid) ? !deleteBookmarkAndSync(oid, tableName) : createBookmarkAndSync(oid, tableName);
    }

    public static boolean createBookmarkAndSync(String oid, String tableName) {
        // A second create for the same entity adds no duplicate row and reports success.
        if (isBookmark(tableName, oid)) {
            return true;
        }
        Bookmark bookmark = new Bookmark();
        bookmark.put("entity_table_name", tableName);
        bookmark.put("entity_record_oid", oid);
        boolean saved = bookmark.save() >= 0;
        if (saved) {
            new CompassHubHandler().doCreate(new CompassUriBuilder(CompassUriBuilder.UrlType.V3_BOOKMARK_URL).toString(), bookmark, null);
            notifyChanged();
        }
        return saved;
    }

    public static boolean deleteBookmarkAndSync(String oid, String tableName) {
        Bookmark bookmark = find(tableName, oid);
        if (bookmark == null) {
            // Nothing to delete counts as success, since the entity is not bookmarked either way.
            return true;
        }
        boolean deleted = bookmark.delete() > 0;
        if (deleted) {
            // The hub URL ends with the bookmark's own oid, read from the row just deleted
            // locally.
            new CompassHubHandler().doDelete(new CompassUriBuilder(CompassUriBuilder.UrlType.V3_BOOKMARK_URL).appendEncodedPath(bookmark.getOid()).toString(), bookmark);
            notifyChanged();
        }
        return deleted;
    }

    private static void notifyChanged() {
        ApplicationDelegate.getContext().getContentResolver().notifyChange(EventContentProvider.buildListUri(Event.getSelectedEvent(), "bookmarks").build(), null);
    }
}
