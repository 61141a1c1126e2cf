/*
 * Stores the user's rating of one entity, identified by that entity's table name and row oid. As
 * an IUpSyncable it names the four columns sent to the hub.
 */
package com.pelnenix.bearing.client.model;

import java.util.LinkedHashMap;

/**
 * The user's rating of an entity of the event.
 */
@DatabaseTable(tableName = "ratings")
public class Rating extends SyncObject implements IUpSyncable {

    @Override
    public LinkedHashMap<String, Class<?>> propertyNamesAndTypes() {
        LinkedHashMap<String, Class<?>> names = super.propertyNamesAndTypes();
        names.put("entity_table_name", String.class);
        names.put("entity_record_oid", String.class);
        names.put("rating", Integer.class);
        return names;
    }

    @Override
    public String[] upSyncedFields() {
        return new String[]{"oid", "entity_table_name", "entity_record_oid", "rating"};
    }
}
