package com.pelnenix.bearing.client.model;

import java.util.LinkedHashMap;

/**
 * An entry of the user's schedule: a session added to it, or an appointment.
 */
@DatabaseTable(tableName = "schedule_items")
public class ScheduleItem extends SyncObject {

    @Override
    public LinkedHashMap<String, Class<?>> propertyNamesAndTypes() {
        LinkedHashMap<String, Class<?>> names = super.propertyNamesAndTypes();
        names.put("entity_table_name", String.class);
        names.put("entity_record_oid", String.class);
        names.put("name", String.class);
        names.put("location", String.class);
        names.put("latitude", String.class);
        names.put("longitude", String.class);
        names.put("start_datetime", String.class);
        names.put("end_datetime", String.class);
        names.put("status", String.class);
        names.put("registration_status", String.class);
        return names;
    }

    public static ScheduleItem scheduleItemForActivity(Session session) {
        return findFirstByCriteria(ScheduleItem.class, "entity_table_name = ? AND entity_record_oid = ?", "activities", session.getOid());
    }
}
