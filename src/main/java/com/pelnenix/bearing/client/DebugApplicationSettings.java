/*
 * Holds debug overrides for a fixed list of feature names. At class load each flag is seeded from
 * a per-app preferences file, falling back to the configured resource value. overrideFlags decides
 * whether ApplicationSettings consults these values at all. Changes made through setOverrideFlags
 * and overrideFeatureFlag stay in memory until save writes them back.
 */
package com.pelnenix.bearing.client;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class DebugApplicationSettings {
    private static HashMap<String, Boolean> debugFlags = new HashMap<String, Boolean>();
    public static List<String> debugFeatureNames = new ArrayList<String>();
    public static final SharedPreferences SHARED_PREFERENCES;
    private static Boolean overrideFlags;


    static {
        debugFeatureNames.add("updated_schedule_format");
        debugFeatureNames.add("custom_attendee_fields");
		debugFeatureNames.add("login_update");
		debugFeatureNames.add("game");
		debugFeatureNames.add("diagnostic_tool");
		debugFeatureNames.add("login_inactivity_timeout");
        debugFeatureNames.add("live_qa");
        debugFeatureNames.add("version_checker");
        debugFeatureNames.add("schedule_icons");
        debugFeatureNames.add("activity_feed_comments");
        debugFeatureNames.add("activity_feed_flagging");
        debugFeatureNames.add("session_rules");
        debugFeatureNames.add("sponsorship");
        debugFeatureNames.add("limited_content_client_apps");
        debugFeatureNames.add("travel_data");
        debugFeatureNames.add("session_capacity");
        debugFeatureNames.add("attendee_set_up");
        debugFeatureNames.add("appt_integ_accept_decline");
        debugFeatureNames.add("attendee_profile");
        debugFeatureNames.add("photo_challenge");
        debugFeatureNames.add("ext_appts_option");
        // Must be assigned before the loop below, which reads from it; the initializer also needs
        // ApplicationDelegate's context to be available when this class is first used.
        SHARED_PREFERENCES = getSharedPrefs();
        for (String featureName : debugFeatureNames) {
            boolean isConfiguredFeatureEnabled = ApplicationSettings.isConfiguredFeatureEnabled(featureName);
            // A stored preference wins; the configured value is only the default for a key never
            // saved.
            debugFlags.put(featureName, SHARED_PREFERENCES.getBoolean(featureName, isConfiguredFeatureEnabled));
        }
        overrideFlags = SHARED_PREFERENCES.getBoolean("overrideFlags", false);
    }

    public static void setOverrideFlags(boolean overrideBoolean) {
        overrideFlags = overrideBoolean;
    }

    public static boolean getOverrideFlags() {
        return overrideFlags;
    }

    public static boolean isOverridable(String flag) {
        if(overrideFlags && debugFeatureNames.contains(flag)) {
            return true;
        }
        return false;
    }

    /**
     * Accepts any name, but a name outside debugFeatureNames is never overridable and is not
     * written by save.
     */
    public static void overrideFeatureFlag(String flagName, boolean enabled) {
        debugFlags.put(flagName, enabled);
    }

    public static boolean isOverriddenFeatureEnabled(String flags) {
        Boolean is = debugFlags.get(flags);
        // Names with no entry read as disabled.
        return is != null ? is : false;
    }

    private static SharedPreferences getSharedPrefs() {
        final String appOid = ApplicationDelegate.getAppOid();
        // The file name embeds the app oid, so each app oid keeps its own flags.
        return ApplicationDelegate.getContext().getSharedPreferences(
                String.format("pelnenix_app_preferences_%s", appOid), Context.MODE_PRIVATE);
    }

    /**
     * Writes the override switch and each listed feature's current value; apply updates the
     * in-memory preferences immediately and writes to disk asynchronously.
     */
    public static void save() {
        SharedPreferences.Editor editor = SHARED_PREFERENCES.edit();
        editor.putBoolean("overrideFlags", overrideFlags);
        for (String featureName : debugFeatureNames) {
            editor.putBoolean(featureName, isOverriddenFeatureEnabled(featureName));
        }
        editor.apply();
    }
}
