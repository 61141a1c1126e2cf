/*
 * Declares the columns of a location row, which SyncObject keeps and the typed getters read back.
 * map_oid links the row to its map, and latitude and longitude are stored as Doubles.
 */
package com.pelnenix.bearing.client.model;

import java.util.LinkedHashMap;

/**
 * A place of the event, placed on one of its maps.
 */
@DatabaseTable(tableName = "locations")
public class Location extends SyncObject {

    @Override
    public LinkedHashMap<String, Class<?>> propertyNamesAndTypes() {
        LinkedHashMap<String, Class<?>> names = super.propertyNamesAndTypes();
        names.put("name", String.class);
        names.put("map_oid", String.class);
        names.put("latitude", Double.class);
        names.put("longitude", Double.class);
        return names;
    }

    public String getName() {
        return getAsString("name");
    }

    public String getMapOid() {
        return getAsString("map_oid");
    }

    public Double getLatitude() {
        return getAsDouble("latitude");
    }

    public Double getLongitude() {
        return getAsDouble("longitude");
    }
}
