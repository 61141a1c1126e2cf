/*
 * Static accessors over one private SharedPreferences file. App-wide values use their key as is,
 * while event values go through eventKey so that the same key stays separate for each event. Reads
 * fall back to a default (false, 0 or null) when nothing is stored. Writes use apply(), which
 * updates the in-memory values at once and saves to disk in the background.
 */
package com.pelnenix.bearing.client.global.helper;

import android.content.Context;
import android.content.SharedPreferences;

import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.notifications.push.PushNotification;

import java.util.Date;
import java.util.UUID;

/**
 * Small values the app keeps between launches, app-wide or per event, in its shared preferences.
 */
public class PreferencesHelper {

    /**
     * Key names kept for callers; no method here reads or writes these two.
     */
    public static final String MAPS_READY = "mapsReady";
    public static final String DO_NOT_SHOW_LOGIN_PROMPT_PAGE = "doNotShowLoginPromptPage";

    /**
     * Android returns the same SharedPreferences object for a given file name, so fetching it on
     * each call still shares one store.
     */
    private static SharedPreferences getPreferences() {
        return ApplicationDelegate.getContext().getSharedPreferences("pelnenix_preferences", Context.MODE_PRIVATE);
    }

    private static String eventKey(String eventOid, String key) {
        // E.g. eventKey("e1", "inactiveSince") gives "event:e1:inactiveSince". A null event oid
        // becomes the text "null" in the key.
        return "event:" + eventOid + ":" + key;
    }

    /**
     * An id for this installation, made on first use.
     */
    public static synchronized String getDeviceId() {
        // The method is synchronized, so two threads cannot both find no id and store different
        // ones. Once an id is stored, later calls return it.
        String deviceId = getPreferences().getString("deviceId", null);
        if (deviceId == null) {
            deviceId = UUID.randomUUID().toString();
            getPreferences().edit().putString("deviceId", deviceId).apply();
        }
        return deviceId;
    }

    /**
     * Set by the screenshot tooling, which needs a plain app without the game.
     */
    public static boolean getIsScreenshotMode() {
        return getPreferences().getBoolean("screenshotMode", false);
    }

    /**
     * When the user left the event (milliseconds), or 0 if no inactivity is recorded.
     */
    public static long getInactivityTimestampForEvent(String eventOid) {
        // With no value stored, the result is 0.
        return getPreferences().getLong(eventKey(eventOid, "inactiveSince"), 0L);
    }

    public static void setInactivityTimestampForEvent(String eventOid, long timestamp) {
        getPreferences().edit().putLong(eventKey(eventOid, "inactiveSince"), timestamp).apply();
    }

    public static boolean getBooleanPreferenceForEvent(String eventOid, String key) {
        return getPreferences().getBoolean(eventKey(eventOid, key), false);
    }

    public static void setBooleanPreferenceForEvent(String eventOid, String key, boolean value) {
        getPreferences().edit().putBoolean(eventKey(eventOid, key), value).apply();
    }

    /**
     * Tells an unset key apart from a stored false, which getBooleanPreferenceForEvent cannot.
     */
    public static boolean containBooleanPreferenceForEvent(String eventOid, String key) {
        return getPreferences().contains(eventKey(eventOid, key));
    }

    /**
     * A once-only notice for the current user in an event; callers reset it when the user changes.
     */
    public static boolean getBooleanUserOneTimePreferenceForEvent(String eventOid, String key) {
        // Stored as an event boolean under a "oneTime:" prefix, e.g. "event:e1:oneTime:welcome".
        return getBooleanPreferenceForEvent(eventOid, "oneTime:" + key);
    }

    public static void setBooleanUserOneTimePreferenceForEvent(String eventOid, String key, boolean value) {
        setBooleanPreferenceForEvent(eventOid, "oneTime:" + key, value);
    }

    public static void setCurrentBannerIndexForEvent(String eventOid, int index) {
        getPreferences().edit().putInt(eventKey(eventOid, "bannerIndex"), index).apply();
    }

    public static void setIsFirstLoad(boolean isFirstLoad) {
        getPreferences().edit().putBoolean("isFirstLoad", isFirstLoad).apply();
    }

    public static String getPushToken() {
        return getPreferences().getString("pushToken", null);
    }

    public static void setPushToken(String token) {
        getPreferences().edit().putString("pushToken", token).apply();
    }

    /**
     * The last push that arrived for the event.
     */
    public static void setLastPushNotification(String eventOid, PushNotification push) {
        // A push with no receive time is stored as 0, which getLastPushNotification reads back as
        // Date(0).
        long receivedAt = push.getReceivedAt() != null ? push.getReceivedAt().getTime() : 0;
        // Both values go through one editor, so they are applied together. A null message acts as
        // a remove for its key, as putString does with null.
        getPreferences().edit().putString(eventKey(eventOid, "lastPushMessage"), push.getMessage())
                .putLong(eventKey(eventOid, "lastPushAt"), receivedAt).apply();
    }

    public static PushNotification getLastPushNotification(String eventOid) {
        SharedPreferences preferences = getPreferences();
        // The presence of the message key alone decides whether a push is recorded; otherwise the
        // result is null.
        if (!preferences.contains(eventKey(eventOid, "lastPushMessage"))) {
            return null;
        }
        return new PushNotification(preferences.getString(eventKey(eventOid, "lastPushMessage"), null),
                new Date(preferences.getLong(eventKey(eventOid, "lastPushAt"), 0)));
    }
}
