/*
 * Keeps one sign-in profile per event as a synced record. propertyNamesAndTypes adds six text
 * columns to the parent's, and the getters and setters read and write those columns by name
 * through the parent's get and put. The static lookups find a profile only by its event_oid
 * column, so setEventOid must be called for a saved profile to be found, deleted or counted by
 * them.
 */
package com.pelnenix.bearing.client.model;

import com.pelnenix.bearing.client.annotation.DBContext;

import org.json.JSONObject;

import java.util.LinkedHashMap;

/**
 * The user's sign-in for one event: the event-limited token and what the server said of the user.
 */
@DBContext(DBContext.DBContextType.APP)
@DatabaseTable(tableName = "user_profiles")
public class UserProfile extends SyncObject {

    @Override
    public LinkedHashMap<String, Class<?>> propertyNamesAndTypes() {
        // Starts from the parent's map and appends to it, so the parent's columns come before
        // these in a LinkedHashMap's insertion order.
        LinkedHashMap<String, Class<?>> names = super.propertyNamesAndTypes();
        names.put("event_oid", String.class);
        names.put("access_token", String.class);
        names.put("associated_events", String.class);
        names.put("ident", String.class);
        names.put("user_json", String.class);
        names.put("last_user_json", String.class);
        return names;
    }

    public static UserProfile getEventProfile(String eventOid) {
        // A null oid returns null without a query; otherwise this returns the first stored profile
        // whose event_oid equals the oid.
        return eventOid == null ? null : findFirstByField(UserProfile.class, "event_oid", eventOid);
    }

    public static UserProfile getSelectedEventProfile() {
        // If the selected oid is null, this returns null through the guard in getEventProfile.
        return getEventProfile(Event.getSelectedEventOid());
    }

    public static boolean hasProfileForEvent(String eventOid) {
        return getEventProfile(eventOid) != null;
    }

    public static void deleteEventProfile(String eventOid) {
        // If no profile matches, or the oid is null, nothing is deleted.
        UserProfile profile = getEventProfile(eventOid);
        if (profile != null) {
            profile.delete();
        }
    }

    /**
     * The token as the server sent it, as JSON text.
     */
    public String getAccessToken() {
        return getAsString("access_token");
    }

    public void setAccessToken(String accessToken) {
        put("access_token", accessToken);
    }

    public void setEventOid(String eventOid) {
        put("event_oid", eventOid);
    }

    public void setAssociatedEvents(String associatedEvents) {
        put("associated_events", associatedEvents);
    }

    public String getIdent() {
        return getAsString("ident");
    }

    public void setIdent(String ident) {
        put("ident", ident);
    }

    public void setUserJson(String userJson) {
        put("user_json", userJson);
    }

    public void setLastUserJson(String lastUserJson) {
        put("last_user_json", lastUserJson);
    }

    public JSONObject getUserInfoJson() {
        // Reads the user_json column as a JSON object; the last_user_json column has no getter
        // here.
        return getAsJSONObject("user_json");
    }
}
