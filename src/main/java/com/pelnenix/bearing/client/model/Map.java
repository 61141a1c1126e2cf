package com.pelnenix.bearing.client.model;

import java.util.LinkedHashMap;

/**
 * A map of the event: a picture with locations on it, or a geographic map.
 */
@DatabaseTable(tableName = "maps")
public class Map extends SyncObject {

    /**
     * The stored map_type text names one of these.
     */
    public enum MapType {
        IMAGE,
        GEOGRAPHIC
    }

    /**
     * Adds the name, the map type text and the archive's url after the parent's columns.
     */
    @Override
    public LinkedHashMap<String, Class<?>> propertyNamesAndTypes() {
        LinkedHashMap<String, Class<?>> names = super.propertyNamesAndTypes();
        names.put("name", String.class);
        names.put("map_type", String.class);
        names.put("archive_url", String.class);
        return names;
    }

    public String getName() {
        return getAsString("name");
    }

    /**
     * A MapType name, in any case.
     */
    public String getMapType() {
        return getAsString("map_type");
    }
}
