/*
 * Event wraps an events row in the app database: fromJSON turns a server object into a row and
 * also keeps the raw JSON, and the row's columns answer the getters. The static methods work on
 * the selected event, whose oid lives in the "selectedEventOid" app setting; the selected-event
 * readers go back to that setting and the table on every call, with nothing cached.
 * setSelectedEvent changes the setting and then refreshes CompassUriBuilder's event-specific URLs.
 * Feature checks look up the lower-cased enum name in the event's features JSON array.
 */
package com.pelnenix.bearing.client.model;

import android.text.TextUtils;

import com.pelnenix.bearing.client.annotation.DBContext;
import com.pelnenix.bearing.client.global.service.CompassUriBuilder;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

/**
 * An event of the directory, stored in the app database with its JSON as the server sent it. The
 * selected event is the one the guide shows; its oid is kept as an app setting.
 */
@DBContext(DBContext.DBContextType.APP)
@DatabaseTable(tableName = "events")
public class Event extends SyncObject {

    /**
     * Features an event turns on, named in its "features" array in lower case.
     */
    public enum Feature {
        /**
         * Each constant matches the lower-case form of its name in the features array, e.g.
         * "updated_schedule_format".
         */
        UPDATED_SCHEDULE_FORMAT,
        POLL,
        SURVEY,
        EXTERNAL_SHARING,
        LEAD_SCANNING,
        MESSAGING,
        ATTENDEE_APPOINTMENTS,
        ATTENDEE_PROFILE_SETUP
    }

    @Override
    public LinkedHashMap<String, Class<?>> propertyNamesAndTypes() {
        // The features column holds a JSON array as text, and json holds the whole server object
        // for getSelectedEventJSON.
        LinkedHashMap<String, Class<?>> names = super.propertyNamesAndTypes();
        names.put("name", String.class);
        names.put("short_name", String.class);
        names.put("start_date", String.class);
        names.put("end_date", String.class);
        names.put("time_zone", String.class);
        names.put("type", String.class);
        names.put("directory_info_url", String.class);
        names.put("event_thumb_url", String.class);
        names.put("default_home", String.class);
        names.put("inactive_limit_seconds", Long.class);
        names.put("is_downloaded", Boolean.class);
        names.put("is_hidden", Boolean.class);
        names.put("published", Boolean.class);
        names.put("is_preview", Boolean.class);
        names.put("invite_only", Boolean.class);
        names.put("checkin_enabled", Boolean.class);
        names.put("session_scheduling_enabled", Boolean.class);
        names.put("session_capacity_integration_enabled", Boolean.class);
        names.put("my_stuff_enabled", Boolean.class);
        names.put("all_social_enabled", Boolean.class);
        names.put("features", String.class);
        names.put("json", String.class);
        return names;
    }

    /**
     * An event from the server's JSON, whose keys are the column names; null for null.
     */
    public static Event fromJSON(JSONObject json) {
        if (json == null) {
            return null;
        }
        Event event = new Event();
        // Fills the columns from the matching JSON keys first; then the complete object is stored
        // as text, so fields without a column stay reachable through getSelectedEventJSON.
        event.fillFromJSON(json);
        event.put("json", json.toString());
        return event;
    }

    public static String getSelectedEventOid() {
        return AppSetting.settingValueForName("selectedEventOid");
    }

    public static Event getSelectedEvent() {
        // Reads the setting and queries the events table on every call.
        return findFirstByOid(Event.class, getSelectedEventOid());
    }

    public static void setSelectedEvent(Event event) {
        setSelectedEvent(event != null ? event.getOid() : null);
    }

    /**
     * Selects the event and rebuilds the URLs of the selected event.
     */
    public static void setSelectedEvent(String eventOid) {
        if (eventOid == null) {
            // Clearing removes the setting instead of saving an empty value.
            AppSetting.deleteSettingForName("selectedEventOid");
        } else {
            AppSetting.saveSettingValueForName(eventOid, "selectedEventOid");
        }
        // Runs on both paths, so the URL mapping is refreshed also when the selection is cleared.
        CompassUriBuilder.refreshEventSpecificUrlMapping();
    }

    public static JSONObject getSelectedEventJSON() {
        Event event = getSelectedEvent();
        return event != null ? event.getAsJSONObject("json") : null;
    }

    public static TimeZone getSelectedEventTimeZone() {
        Event event = getSelectedEvent();
        // With no selected event or no time_zone the device's default zone is used; an ID that
        // TimeZone does not know gives GMT.
        return event != null && event.getAsString("time_zone") != null ? TimeZone.getTimeZone(event.getAsString("time_zone")) : TimeZone.getDefault();
    }

    public static List<Event> getDownloadedEvents() {
        // Matches rows whose is_downloaded flag is stored as 1.
        return findByCriteria(Event.class, "is_downloaded = 1");
    }

    public static boolean isFeatureEnabled(Feature feature) {
        Event event = getSelectedEvent();
        // No selected event means every feature is off.
        return event != null && event.featureEnabled(feature);
    }

    public boolean featureEnabled(Feature feature) {
        String features = getAsString("features");
        try {
            // A missing column is read as an empty array, so the answer is false; text that is not
            // a JSON array also gives false through the catch.
            JSONArray array = features != null ? new JSONArray(features) : new JSONArray();
            for (int i = 0; i < array.length(); i++) {
                // Locale.US keeps the lower-casing independent of the device locale; e.g.
                // LEAD_SCANNING must appear as "lead_scanning", and other spellings do not match.
                if (feature.name().toLowerCase(Locale.US).equals(array.optString(i))) {
                    return true;
                }
            }
        } catch (JSONException e) {
            return false;
        }
        return false;
    }

    public String getName() {
        return getAsString("name");
    }

    public String getShortName() {
        return getAsString("short_name");
    }

    public String getStartDate() {
        return getAsString("start_date");
    }

    public String getEndDate() {
        return getAsString("end_date");
    }

    /**
     * "locked" (a code is needed to download it), "hidden" (found only by search) or "public".
     */
    public String getType() {
        return getAsString("type");
    }

    public String getDirectoryInfoUrl() {
        return getAsString("directory_info_url");
    }

    public String getEventThumbUrl() {
        return getAsString("event_thumb_url");
    }

    /**
     * The guide's home: "activity_feed", or empty for the launch area.
     */
    public String getDefaultHome() {
        return getAsString("default_home");
    }

    /**
     * How long a signed-in user may be away before signing in again, or null for no limit.
     */
    public Long getInactiveLimitSeconds() {
        // An empty or missing value gives null, meaning no limit, rather than zero.
        return TextUtils.isEmpty(getAsString("inactive_limit_seconds")) ? null : getAsLong("inactive_limit_seconds");
    }

    public boolean isDownloaded() {
        return getAsBoolean("is_downloaded");
    }

    public void setDownloaded(boolean downloaded) {
        // Stored in a boolean column, which getDownloadedEvents tests for 1.
        put("is_downloaded", downloaded);
    }

    public boolean isPreview() {
        return getAsBoolean("is_preview");
    }

    public boolean isInviteOnly() {
        return getAsBoolean("invite_only");
    }

    public boolean isCheckinEnabled() {
        return getAsBoolean("checkin_enabled");
    }

    public boolean isSessionSchedulingEnabled() {
        return getAsBoolean("session_scheduling_enabled");
    }

    public boolean getSessionCapacityIntegrationEnabled() {
        return getAsBoolean("session_capacity_integration_enabled");
    }

    public boolean isMyStuffEnabled() {
        return getAsBoolean("my_stuff_enabled");
    }

    public boolean isAllSocialEnabled() {
        return getAsBoolean("all_social_enabled");
    }
}
