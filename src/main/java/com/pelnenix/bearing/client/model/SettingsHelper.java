package com.pelnenix.bearing.client.model;

import com.pelnenix.bearing.client.annotation.DBContext;

import org.json.JSONException;
import org.json.JSONTokener;

/**
 * Reads settings that hold JSON.
 */
public class SettingsHelper {

    /**
     * The setting's JSON value (a JSONObject or JSONArray), or null when it is missing or not JSON.
     */
    public static Object settingJSONForName(String name, DBContext.DBContextType contextType) {
        // APP reads the app's settings; any other context reads the selected event's.
        String value = contextType == DBContext.DBContextType.APP ? AppSetting.settingValueForName(name) : EventSetting.settingValueForName(name);
        if (value == null) {
            return null;
        }
        try {
            // A scalar such as a number or true comes back as that value, not null.
            return new JSONTokener(value).nextValue();
        } catch (JSONException e) {
            return null;
        }
    }
}
