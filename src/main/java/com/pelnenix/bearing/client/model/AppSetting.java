/*
 * Static helpers that read, write and delete named values in the app-wide settings table, each
 * passing AppSetting.class to the matching Setting helper so the rows go to the app database
 * rather than an event's.
 */
package com.pelnenix.bearing.client.model;

import com.pelnenix.bearing.client.annotation.DBContext;

/**
 * An app-wide named value, such as the app's access token ("tokenInfo").
 */
@DBContext(DBContext.DBContextType.APP)
@DatabaseTable(tableName = "app_settings")
public class AppSetting extends Setting {

    public static AppSetting settingForName(String name) {
        return findFirstByField(AppSetting.class, "name", name);
    }

    public static String settingValueForName(String name) {
        return valueForName(AppSetting.class, name);
    }

    /**
     * Despite its name, the parameter is the setting's name, looked up like the other methods.
     */
    public static boolean settingEnabledForKey(String name) {
        return enabledForName(AppSetting.class, name);
    }

    /**
     * Overwrites an existing value; the three-argument form lets the caller keep it.
     */
    public static void saveSettingValueForName(String value, String name) {
        saveValueForName(AppSetting.class, value, name, true);
    }

    public static void saveSettingValueForName(String value, String name, boolean overwrite) {
        saveValueForName(AppSetting.class, value, name, overwrite);
    }

    public static void deleteSettingForName(String name) {
        deleteForName(AppSetting.class, name);
    }
}
