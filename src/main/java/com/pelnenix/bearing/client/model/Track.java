package com.pelnenix.bearing.client.model;

import java.util.LinkedHashMap;

/**
 * A track of the programme, with the colour its sessions are marked in.
 */
@DatabaseTable(tableName = "tracks")
public class Track extends SyncObject {

    @Override
    public LinkedHashMap<String, Class<?>> propertyNamesAndTypes() {
        LinkedHashMap<String, Class<?>> names = super.propertyNamesAndTypes();
        names.put("name", String.class);
        names.put("color", String.class);
        return names;
    }

    public String getName() {
        return getAsString("name");
    }

    /**
     * The colour as #RRGGBB.
     */
    public String getColor() {
        // The stored text is returned as is; nothing here checks that it has that form.
        return getAsString("color");
    }
}
