/*
 * Models a schedule entry row and the lookups around it. An item can point at a session through
 * entity_table_name "activities" and entity_record_oid, copy that session's name, place and times,
 * and list its invitees from schedule_item_invitees. Local changes are saved with a Status of
 * added, updated or deleted, and upSyncedFields names the columns sent to the hub.
 * queryInternalRecordsWithFields reads chosen columns straight from the event database without
 * building objects.
 */
package com.pelnenix.bearing.client.model;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.pelnenix.bearing.client.annotation.DBContext;
import com.pelnenix.bearing.client.util.db.StorageManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * An entry of the user's schedule: a session added to it (entity_table_name "activities"), or an
 * appointment with invitees. Its status tells the hub's sync what changed locally.
 */
@DatabaseTable(tableName = "schedule_items")
public class ScheduleItem extends SyncObject implements IUpSyncable {

    /**
     * Stored by name in the status column; saveWithStatus sets it just before saving.
     */
    public enum Status {
        added,
        updated,
        deleted
    }

    /**
     * getRegistrationStatus returns the raw column string, so callers compare it with these names.
     */
    public enum RegistrationStatus {
        pending_registration,
        pending_unregistration
    }

    @Override
    public LinkedHashMap<String, Class<?>> propertyNamesAndTypes() {
        LinkedHashMap<String, Class<?>> names = super.propertyNamesAndTypes();
        names.put("entity_table_name", String.class);
        names.put("entity_record_oid", String.class);
        names.put("name", String.class);
        names.put("location", String.class);
        // Latitude and longitude are kept as text here, unlike Location's Doubles, and their
        // setters take strings.
        names.put("latitude", String.class);
        names.put("longitude", String.class);
        names.put("start_datetime", String.class);
        names.put("end_datetime", String.class);
        names.put("status", String.class);
        names.put("registration_status", String.class);
        names.put("mandatory", Boolean.class);
        return names;
    }

    @Override
    public String[] upSyncedFields() {
        // status, registration_status and mandatory are not among the columns sent.
        return new String[]{"oid", "entity_table_name", "entity_record_oid", "name", "location", "latitude", "longitude",
                "start_datetime", "end_datetime"};
    }

    public static ScheduleItem scheduleItemForActivity(Session session) {
        // An item made from a session is matched by the session's table and oid.
        return findFirstByCriteria(ScheduleItem.class, "entity_table_name = ? AND entity_record_oid = ?", "activities", session.getOid());
    }

    public static ScheduleItem findByOid(String oid) {
        return findFirstByOid(ScheduleItem.class, oid);
    }

    /**
     * The given columns of the schedule items of an entity: the item itself for "schedule_items",
     * else the items made from the entity.
     */
    public static List<Map<String, Object>> queryInternalRecordsWithFields(String tableName, String oid, String[] fields) {
        List<Map<String, Object>> records = new ArrayList<>();
        SQLiteDatabase database = StorageManager.getInstance().getDatabase(DBContext.DBContextType.EVENT);
        // When no event database is open, the method returns an empty list rather than null.
        if (database == null) {
            return records;
        }
        // For "schedule_items" the oid is the item's own key, and any other table name is matched
        // as the entity the item was made from. For example, ("activities", "s1") selects rows
        // whose entity_table_name is activities and whose entity_record_oid is s1.
        boolean ownRow = "schedule_items".equals(tableName);
        // try-with-resources closes the cursor even when reading a column throws.
        try (Cursor cursor = database.query("schedule_items", fields, ownRow ? "oid = ?" : "entity_table_name = ? AND entity_record_oid = ?",
                ownRow ? new String[]{oid} : new String[]{tableName, oid}, null, null, null)) {
            while (cursor.moveToNext()) {
                Map<String, Object> record = new HashMap<>();
                for (String field : fields) {
                    // Values are read with getString, so numeric columns come back as text.
                    record.put(field, cursor.getString(cursor.getColumnIndex(field)));
                }
                records.add(record);
            }
        }
        return records;
    }

    public String getEntityTableName() {
        return getAsString("entity_table_name");
    }

    public void setEntityTableName(String tableName) {
        put("entity_table_name", tableName);
    }

    public String getEntityRecordOid() {
        return getAsString("entity_record_oid");
    }

    public void setEntityRecordOid(String oid) {
        put("entity_record_oid", oid);
    }

    public String getName() {
        return getAsString("name");
    }

    public void setName(String name) {
        put("name", name);
    }

    public String getLocation() {
        return getAsString("location");
    }

    public void setLocation(String location) {
        put("location", location);
    }

    public void setLatitude(String latitude) {
        put("latitude", latitude);
    }

    public void setLongitude(String longitude) {
        put("longitude", longitude);
    }

    public boolean isMandatory() {
        return getAsBoolean("mandatory");
    }

    public void setStatus(Status status) {
        // Stores the enum's name, for example "updated", not its ordinal.
        put("status", status.name());
    }

    public String getRegistrationStatus() {
        return getAsString("registration_status");
    }

    public void saveWithStatus(Status status) {
        // The status is set before save so that the saved row carries it.
        setStatus(status);
        save();
    }

    /**
     * Takes the name, place and times of the session the item was made from.
     */
    public void updateWithBackingActivity() {
        // Only items made from a session have a backing activity; appointments keep their own
        // values.
        if (!"activities".equals(getEntityTableName())) {
            return;
        }
        Session session = findFirstByOid(Session.class, getEntityRecordOid());
        // A session missing from the database leaves the item unchanged.
        if (session != null) {
            setName(session.getName());
            setLocation(session.getLocationName());
            copyDateValueFromSyncObject(session, "start_datetime", "start_datetime");
            copyDateValueFromSyncObject(session, "end_datetime", "end_datetime");
        }
    }

    /**
     * The signed-in user as an invitee of this item, or null.
     */
    public ScheduleItemInvitee getMe() {
        // Matches this item's oid together with the signed-in user's ident from
        // User.getInstance().
        return findFirstByCriteria(ScheduleItemInvitee.class, "schedule_item_oid = ? AND attendee_ident = ?", getOid(), User.getInstance().getIdent());
    }

    public List<ScheduleItemInvitee> getInvitees() {
        return findByCriteria(ScheduleItemInvitee.class, "schedule_item_oid = ?", new String[]{getOid()}, "name ASC");
    }
}
