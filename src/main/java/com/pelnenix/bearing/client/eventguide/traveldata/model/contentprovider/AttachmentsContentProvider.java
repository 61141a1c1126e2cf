/*
 * Exposes the attachments table of each event's database through EventBasedContentProvider, with
 * helpers to build the per-event URI and run the usual query.
 */
package com.pelnenix.bearing.client.eventguide.traveldata.model.contentprovider;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;

import com.pelnenix.bearing.client.eventguide.model.EventBasedContentProvider;

/**
 * Each event's attachments: content://com.pelnenix.app8GGzMyuB24.attachments.provider/eventOid/attachments.
 */
public class AttachmentsContentProvider extends EventBasedContentProvider {
    /**
     * Every URI that getUri builds carries this authority.
     */
    private static final String AUTHORITY = "com.pelnenix.app8GGzMyuB24.attachments.provider";

    public static Uri.Builder getUri(String eventOid) {
        return getUri(AUTHORITY, eventOid, "attachments");
    }

    /**
     * The event's attachments of one type, by name; hidden ones only when asked for.
     */
    public static Cursor defaultQuery(ContentResolver contentResolver, String eventOid, String attachmentType, boolean includeHidden) {
        // ifnull(hidden, 0) = 0 keeps rows whose hidden is null as well as 0, so with
        // includeHidden false a row with hidden 1 is left out. The type is bound as a selection
        // argument.
        return contentResolver.query(getUri(eventOid).build(), null,
                includeHidden ? "attachment_type = ?" : "attachment_type = ? AND ifnull(hidden, 0) = 0", new String[]{attachmentType}, "name ASC");
    }

    @Override
    public String getTableName() {
        // Must match Attachment's table name, as queries go to this table.
        return "attachments";
    }

    @Override
    public String getOidColumn() {
        return "oid";
    }
}
