/*
 * CompassItem is one row type for notes, photos and shares, each with an item_type and a message,
 * an optional link to an entity by table name and oid, and an attachment path with an upload
 * status and MIME type. isCompassEntityType lets callers test whether a table name is one of those
 * kinds, which EntityMetadata also maps to this class.
 */
package com.pelnenix.bearing.client.model;

import com.pelnenix.util.date.DateUtility;

import java.util.Arrays;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * Something the user made in the event: a note, a photo or a share, all kept in compass_items.
 */
@DatabaseTable(tableName = "compass_items")
public class CompassItem extends SyncObject implements IUpSyncable {
    private static final List<String> COMPASS_ENTITY_TABLES = Arrays.asList("notes", "photos", "shares");

    /** What an item shares: a photo, or an entity of the event. */
    public enum ShareType {
        PHOTO,
        ENTITY
    }

    public enum AttachmentStatus {
        UPLOADING,
        UPLOADED,
        UPLOADING_FAILED
    }

    @Override
    public LinkedHashMap<String, Class<?>> propertyNamesAndTypes() {
        LinkedHashMap<String, Class<?>> names = super.propertyNamesAndTypes();
        names.put("item_type", String.class);
        names.put("message", String.class);
        names.put("entity_table_name", String.class);
        names.put("entity_record_oid", String.class);
        names.put("attachment_path", String.class);
        names.put("attachment_status", String.class);
        names.put("mime_type", String.class);
        return names;
    }

    @Override
    public String[] upSyncedFields() {
        // Only the oid, message and entity link go up; the item type and attachment columns are
        // left out.
        return new String[]{"oid", "message", "entity_table_name", "entity_record_oid"};
    }

    public String getItemType() {
        return getAsString("item_type");
    }

    public String getMessage() {
        return getAsString("message");
    }

    public Date getCreatedAt() {
        // Timestamps are kept as strings and parsed by DateUtility on each call.
        return DateUtility.stringToDate(getAsString("created_at"));
    }

    public Date getUpdatedAt() {
        return DateUtility.stringToDate(getAsString("updated_at"));
    }

    public String getEntityTableName() {
        return getAsString("entity_table_name");
    }

    public String getEntityRecordOid() {
        return getAsString("entity_record_oid");
    }

    public String getAttachmentPath() {
        return getAsString("attachment_path");
    }

    public void setAttachmentStatus(AttachmentStatus status) {
        // Stores the enum's name, e.g. "UPLOADED"; a null status throws because name() is called
        // on it.
        put("attachment_status", status.name());
    }

    public void setMimeType(String mimeType) {
        put("mime_type", mimeType);
    }

    /**
     * True for the entity tables whose rows are kept as compass items.
     */
    public static boolean isCompassEntityType(String tableName) {
        // "notes", "photos" and "shares" give true; "compass_items" itself gives false.
        return COMPASS_ENTITY_TABLES.contains(tableName);
    }
}
