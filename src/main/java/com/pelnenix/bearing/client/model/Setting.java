/*
 * Stores named string values as rows and looks them up by name through static helpers that take
 * the concrete subclass. The subclass's annotations therefore choose the table and database.
 * Saving finds the row by name and creates one through the no-argument constructor when none
 * exists, then writes the value; the async variant runs the same steps on AsyncTask's shared pool.
 */
package com.pelnenix.bearing.client.model;

import android.os.AsyncTask;

import java.util.LinkedHashMap;

/**
 * A named value stored in a settings table; AppSetting and EventSetting differ in their database.
 */
abstract class Setting extends SyncObject {

    /**
     * Adds name and value after the base columns that super puts first.
     */
    @Override
    public LinkedHashMap<String, Class<?>> propertyNamesAndTypes() {
        LinkedHashMap<String, Class<?>> names = super.propertyNamesAndTypes();
        names.put("name", String.class);
        names.put("value", String.class);
        return names;
    }

    public String getName() {
        return getAsString("name");
    }

    public String getValue() {
        return getAsString("value");
    }

    static <T extends Setting> String valueForName(Class<T> settingClass, String name) {
        // Null both when no row has this name and when the subclass's database is not open,
        // because findByCriteria then returns an empty list.
        T setting = findFirstByField(settingClass, "name", name);
        return setting != null ? setting.getValue() : null;
    }

    /**
     * Stores the value; with overwrite false a value already stored is kept.
     */
    static <T extends Setting> void saveValueForName(Class<T> settingClass, String value, String name, boolean overwrite) {
        T setting = findFirstByField(settingClass, "name", name);
        // A missing row is always created whatever overwrite says; only an existing row is
        // protected when overwrite is false.
        if (setting != null && !overwrite) {
            return;
        }
        try {
            if (setting == null) {
                // Needs a public no-argument constructor; a reflective failure surfaces as
                // IllegalStateException.
                setting = settingClass.newInstance();
                setting.put("name", name);
            }
        } catch (InstantiationException | IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
        setting.put("value", value);
        // save updates the found row by its id or inserts the new one with a fresh oid.
        setting.save();
    }

    static <T extends Setting> void saveValueForNameAsync(final Class<T> settingClass, final String value, final String name, final boolean overwrite) {
        // Fire and forget, with no result or callback; THREAD_POOL_EXECUTOR runs tasks in
        // parallel, so two async saves for one name can finish in either order.
        AsyncTask.THREAD_POOL_EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                saveValueForName(settingClass, value, name, overwrite);
            }
        });
    }

    static <T extends Setting> void deleteForName(Class<T> settingClass, String name) {
        T setting = findFirstByField(settingClass, "name", name);
        if (setting != null) {
            // The row came from a query, so it carries an id and delete removes it by id.
            setting.delete();
        }
    }

    /**
     * "1" and "true" count as enabled.
     */
    static <T extends Setting> boolean enabledForName(Class<T> settingClass, String name) {
        String value = valueForName(settingClass, name);
        // A missing setting gives null and so false; "TRUE" counts as enabled, while "yes" and "2"
        // do not.
        return "1".equals(value) || "true".equalsIgnoreCase(value);
    }
}
