package com.pelnenix.bearing.client.model;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * Something the user made in the event: a note, a photo or a share, all kept in compass_items.
 */
@DatabaseTable(tableName = "compass_items")
public class CompassItem extends SyncObject {
    private static final List<String> COMPASS_ENTITY_TABLES = Arrays.asList("notes", "photos", "shares");

    @Override
    public LinkedHashMap<String, Class<?>> propertyNamesAndTypes() {
        LinkedHashMap<String, Class<?>> names = super.propertyNamesAndTypes();
        names.put("item_type", String.class);
        names.put("message", String.class);
        names.put("entity_table_name", String.class);
        names.put("entity_record_oid", String.class);
        return names;
    }

    /**
     * True for the entity tables whose rows are kept as compass items.
     */
    public static boolean isCompassEntityType(String tableName) {
        return COMPASS_ENTITY_TABLES.contains(tableName);
    }
}
