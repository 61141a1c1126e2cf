package com.pelnenix.bearing.client.model;

import java.util.LinkedHashMap;

/**
 * A message the event's organisers sent; the activity feed lists them, and one is read once the
 * user has seen the list up to its publish time.
 */
@DatabaseTable(tableName = "notifications")
public class Notification extends SyncObject {

    @Override
    public LinkedHashMap<String, Class<?>> propertyNamesAndTypes() {
        LinkedHashMap<String, Class<?>> names = super.propertyNamesAndTypes();
        names.put("message", String.class);
        names.put("published_at", String.class);
        names.put("nx_url", String.class);
        names.put("read", Boolean.class);
        return names;
    }
}
