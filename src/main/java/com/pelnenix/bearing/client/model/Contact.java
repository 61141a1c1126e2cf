package com.pelnenix.bearing.client.model;

import java.util.LinkedHashMap;

/**
 * A contact the user shared or received in the event.
 */
@DatabaseTable(tableName = "contacts")
public class Contact extends SyncObject {

    @Override
    public LinkedHashMap<String, Class<?>> propertyNamesAndTypes() {
        LinkedHashMap<String, Class<?>> names = super.propertyNamesAndTypes();
        names.put("first_name", String.class);
        names.put("last_name", String.class);
        names.put("display_name", String.class);
        names.put("is_linkedin_connection", Boolean.class);
        names.put("shared_or_received", String.class);
        names.put("status", String.class);
        return names;
    }
}
