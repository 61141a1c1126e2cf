/*
 * Routes app network URLs through a test proxy, builds a JSON snapshot of the last sync
 * timestamps, and creates sync tasks by type name, for use by integration tests. mapUrl(String)
 * splits a URL into a scheme, a known host area and the rest. mapUrl(area, path) then rebuilds it
 * as a plain http URL on the proxy server named in resources, with mapPath choosing the short path
 * prefix. getSyncTimestamps is the only instance method; it reads from the CCSyncTimeStampStore
 * given at construction.
 */
package com.pelnenix.util.testing;

import android.os.Messenger;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.eventguide.sync.downsync.AttendeeSync;
import com.pelnenix.bearing.client.eventguide.sync.downsync.DatabaseSync;
import com.pelnenix.bearing.client.eventguide.sync.downsync.ISyncTask;
import com.pelnenix.bearing.client.eventguide.sync.usersync.UserAggregateSync;
import com.pelnenix.bearing.client.global.service.CompassUriBuilder;
import com.pelnenix.util.CCLogger;
import com.pelnenix.util.date.DateFormatterConstants;
import com.pelnenix.util.date.DateUtility;

import java.util.Date;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONException;
import org.json.JSONObject;

public class CalabashHelper {
    /**
     * Evaluated once when the class loads, so the ApplicationDelegate context must already exist
     * at that point; a resource value of 1 turns the flag on and any other value leaves it off.
     */
    public static final boolean TESTING_INTEGRATION = ApplicationDelegate.getContext().getResources().getInteger(R.integer.integration_testing) == 1;
    public static String TAG = CalabashHelper.class.getSimpleName();
    /**
     * These strings are the JSON keys written by getSyncTimestamps; three of them are also the
     * type names that getSyncTask accepts.
     */
    public static String LAST_SYNC_TIMESTAMPS = "last_sync_timestamps";
    public static String CURRENT_TIMESTAMP = "current_timestamp";
    public static String SYNC_AGGREGATE = "sync_aggregate";
    public static String SYNC_AGGREGATE_BIG = "sync_aggregate_big_sync";
    public static String SYNC_AGGREGATE_INCREMENTAL = "sync_aggregate_incremental";
    public static String SYNC_ATTENDEE = "attendee_sync";
    public static String SYNC_USER_AGGREGATE = "user_aggregate";
    private final CCSyncTimeStampStore ccSyncTimeStampStore;

    public CalabashHelper(CCSyncTimeStampStore ccSyncTimeStampStore) {
        this.ccSyncTimeStampStore = ccSyncTimeStampStore;
    }

    /**
     * Returns a new helper on every call; nothing is cached between calls.
     */
    public static CalabashHelper getInstance(CCSyncTimeStampStore ccSyncTimeStampStore) {
        return new CalabashHelper(ccSyncTimeStampStore);
    }

    /**
     * When no scheme or no known area is found, the input string is returned unchanged.
     */
    public static String mapUrl(String url) {
        String mapped = url;
        String scheme = null;
        String area = null;
        String middle = "";

        // "https" is checked first, as an https url also starts with "http".
        if (url.startsWith("https")) {
            scheme = "https";
        } else if (url.startsWith("http")) {
            scheme = "http";
        }

        // The first area the URL contains wins, checked in this order; s3 is matched by substring
        // anywhere in the URL.
        if (url.contains(CompassUriBuilder.ACCOUNTS_URL)) {
            area = CompassUriBuilder.ACCOUNTS_URL;
        } else if (url.contains(CompassUriBuilder.EVENT_CENTER_URL)) {
            area = CompassUriBuilder.EVENT_CENTER_URL;
        } else if (url.contains(CompassUriBuilder.EVENT_GUIDE_URL)) {
            area = CompassUriBuilder.EVENT_GUIDE_URL;
        } else if (url.contains(CompassUriBuilder.HUB_URL)) {
            area = CompassUriBuilder.HUB_URL;
        } else if (url.contains("s3.amazonaws.com")) {
            area = "s3.amazonaws.com";
        }

        if (scheme != null && area != null) {
            if (url.length() > scheme.length() + area.length() + 3) {
                middle = url.substring(url.indexOf(area) + area.length() + 1);
            }
            mapped = mapUrl(area, middle);
        }
        return mapped;
    }

    public static String mapUrl(String area, String trialPath) {

        // Always uses http, whatever scheme the incoming URL had.
        String template = "http://%s/%s/%s";

        String proxy = ApplicationDelegate.getContext().getResources().getString(R.string.proxy_server);

        return String.format(template, proxy, mapPath(area), trialPath);
    }

    /**
     * Base URLs must match exactly, while any input containing the s3 host counts.
     */
    public static boolean isProxied(String input) {
        return input.equals(CompassUriBuilder.getHubBaseUrl()) ||
                input.equals(CompassUriBuilder.getAccountAuthBaseUrl()) ||
                input.equals(CompassUriBuilder.getEventCenterBaseUrl()) ||
                input.equals(CompassUriBuilder.getOnlineEventGuideBaseUrl()) ||
                input.contains("s3.amazonaws.com");
    }

    /**
     * Any input that matches none of the bases returns an empty string, which leaves an empty
     * segment in the proxied URL.
     */
    public static String mapPath(String input) {
        String output = "";
        if (input.equals(CompassUriBuilder.getHubBaseUrl())) {
            output = "hub";
        } else if (input.equals(CompassUriBuilder.getAccountAuthBaseUrl())) {
            output = "accounts";
        } else if (input.equals(CompassUriBuilder.getEventCenterBaseUrl())) {
            output = "ec";
        } else if (input.equals(CompassUriBuilder.getOnlineEventGuideBaseUrl())) {
            output = "eg";
        } else if (input.equals("s3.amazonaws.com")) {
            output = "s3";
        }
        return output;
    }

    /**
     * Produces an object with current_timestamp and a nested last_sync_timestamps object holding
     * the four stored values.
     */
    public JSONObject getSyncTimestamps() {
        // Uses the current time, formatted with the hub date format in UTC.
        String nowTimestamp = DateUtility.localDateStringForDateAndFormat(new Date(System.currentTimeMillis()), DateUtility.HUB_DATE_FORMATTER, DateFormatterConstants.UTC_TZ);
        String aggregateIncrementalSyncTimeStamp = ccSyncTimeStampStore.getAggregateIncrementalSyncTimeStamp();//Incremental Agg
        String attendeeSyncTimeStamp = ccSyncTimeStampStore.getAttendeeSyncTimeStamp();//AttendeeSync
        String userAggregateSyncTimeStamp = ccSyncTimeStampStore.getUserAggregateSyncTimeStamp(); // USERDATA
        String bigSyncTimeStamp = ccSyncTimeStampStore.getBigSyncTimeStamp();


        JSONObject o = new JSONObject();
        try {
            o.put(CURRENT_TIMESTAMP, nowTimestamp);
            JSONObject timeStamps = new JSONObject();
            // With org.json, putting a null value removes the key, so a sync type that has never
            // stored a timestamp is simply absent.
            timeStamps.put(SYNC_AGGREGATE_INCREMENTAL, aggregateIncrementalSyncTimeStamp);
            timeStamps.put(SYNC_AGGREGATE_BIG, bigSyncTimeStamp);
            timeStamps.put(SYNC_USER_AGGREGATE, userAggregateSyncTimeStamp);
            timeStamps.put(SYNC_ATTENDEE, attendeeSyncTimeStamp);

            o.put(LAST_SYNC_TIMESTAMPS, timeStamps);

        } catch (JSONException e) {
            CCLogger.warn(TAG, "Error creating sync timestamp json " + e.getMessage());
        }
        return o;
    }

    /**
     * A null type throws on equals. The big and incremental aggregate names, like any other
     * unknown string, fall through to a task that does nothing.
     */
    public static ISyncTask getSyncTask(String type) {
        if (type.equals(SYNC_USER_AGGREGATE)) {
            return new UserAggregateSync(new AtomicBoolean(false));
        } else if (type.equals(SYNC_ATTENDEE)) {
            return new AttendeeSync(new AtomicBoolean(false));
        } else if (type.equals(SYNC_AGGREGATE)) {
            // Each task gets its own new AtomicBoolean(false), so no flag is shared between tasks.
            return new DatabaseSync(null, new AtomicBoolean(false));
        } else {
            // A task whose methods all do nothing, so callers can run any type name without a null
            // check.
            return new ISyncTask() {
                @Override
                public void interrupt() {

                }

                @Override
                public void sync() {

                }

                @Override
                public void sync(Messenger messenger) {

                }
            };
        }


    }
}
