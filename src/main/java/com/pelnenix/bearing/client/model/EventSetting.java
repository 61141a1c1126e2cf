/*
 * Static helpers over the event_settings table in the event database context, passing
 * EventSetting.class to the Setting helpers; unlike AppSetting it also offers an asynchronous
 * save.
 */
package com.pelnenix.bearing.client.model;

import com.pelnenix.bearing.client.annotation.DBContext;

/**
 * A named value of the selected event, such as its hashtags.
 */
@DBContext(DBContext.DBContextType.EVENT)
@DatabaseTable(tableName = "event_settings")
public class EventSetting extends Setting {

    public static String settingValueForName(String name) {
        return valueForName(EventSetting.class, name);
    }

    public static void saveSettingValueForName(String value, String name) {
        saveValueForName(EventSetting.class, value, name, true);
    }

    /**
     * Goes through saveValueForNameAsync instead of saveValueForName, passing the overwrite choice
     * on.
     */
    public static void saveSettingValueForNameAsync(String value, String name, boolean overwrite) {
        saveValueForNameAsync(EventSetting.class, value, name, overwrite);
    }

    public static void deleteSettingForName(String name) {
        deleteForName(EventSetting.class, name);
    }
}
