package com.pelnenix.bearing.client.model;

import java.util.LinkedHashMap;

/**
 * A row that opens the screen at its url when tapped.
 */
public abstract class Navigable extends SyncObject implements INavigable {

    /**
     * Every subclass gets the url column after the parent's columns.
     */
    @Override
    public LinkedHashMap<String, Class<?>> propertyNamesAndTypes() {
        LinkedHashMap<String, Class<?>> names = super.propertyNamesAndTypes();
        names.put("url", String.class);
        return names;
    }

    /**
     * The row's stored url, or null when it has none.
     */
    @Override
    public String getUrl() {
        return getAsString("url");
    }
}
