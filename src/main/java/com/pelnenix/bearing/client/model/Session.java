package com.pelnenix.bearing.client.model;

import java.util.LinkedHashMap;

/**
 * A session of the event's programme (the servers call it an activity).
 */
@DatabaseTable(tableName = "activities")
public class Session extends SyncObject {

    @Override
    public LinkedHashMap<String, Class<?>> propertyNamesAndTypes() {
        LinkedHashMap<String, Class<?>> names = super.propertyNamesAndTypes();
        names.put("name", String.class);
        names.put("session_description", String.class);
        names.put("start_datetime", String.class);
        names.put("end_datetime", String.class);
        names.put("location_name", String.class);
        names.put("location_oid", String.class);
        return names;
    }

    public String getName() {
        return getAsString("name");
    }

    public String getLocationName() {
        return getAsString("location_name");
    }

    public String getLocationOid() {
        return getAsString("location_oid");
    }
}
