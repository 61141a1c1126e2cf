/*
 * Static helpers turn user actions into a metric and a TrackedParameterMap, and pass both to
 * record, which writes them as one log line. Most entity metrics start from entity, which seeds
 * the table name and record oid, and then add type, action, context or URL keys. Two static fields
 * carry state across calls. One is a one-shot flag that setNextPageViewFromMenu arms and the next
 * pageViewed consumes. The other is a running count of tapped unread notifications. The metric is
 * either a TrackedActionType or a fixed string, both turned into text by concatenation.
 */
package com.pelnenix.bearing.analytics;

import com.pelnenix.bearing.client.global.helper.PreferencesHelper;
import com.pelnenix.bearing.client.model.LaunchItem;
import com.pelnenix.bearing.client.model.LightWeightEvent;
import com.pelnenix.bearing.client.model.ScheduleItem;
import com.pelnenix.bearing.client.model.ScheduleItemInvitee;
import com.pelnenix.util.CCLogger;
import com.pelnenix.util.analytics.TrackedActionType;
import com.pelnenix.util.analytics.TrackedParameterContext;
import com.pelnenix.util.analytics.TrackedParameterMap;
import com.pelnenix.util.analytics.TrackedParameterType;
import com.pelnenix.util.analytics.TrackedParameterValue;

/**
 * Records what the user does. There is no analytics server: each metric is written to the log
 * through CCLogger under the "Analytics" tag.
 */
public class AnalyticsEngine {
    private static final String TAG = "Analytics";

    /**
     * Armed by setNextPageViewFromMenu and cleared by the next pageViewed, so at most one page
     * view gets the menu context per arming.
     */
    private static boolean nextPageViewFromMenu;
    /**
     * Counts taps on unread notifications since the process started and is never reset here, so
     * each call logs the running total rather than 1.
     */
    private static int tappedUnreadNotifications;

    /**
     * The metric and the map are joined by string concatenation with one space between them, so
     * the line shows each one's toString, and a null metric prints as null.
     */
    private static void record(Object metric, TrackedParameterMap parameters) {
        CCLogger.log(TAG, metric + " " + parameters);
    }

    /**
     * Each call returns a new map, so callers can add their own keys without touching another
     * metric's parameters.
     */
    private static TrackedParameterMap entity(String tableName, String oid) {
        TrackedParameterMap parameters = new TrackedParameterMap();
        parameters.put(TrackedParameterType.ENTITY_TABLE_NAME, tableName);
        parameters.put(TrackedParameterType.ENTITY_RECORD_OID, oid);
        return parameters;
    }

    /**
     * The id the metrics of this installation are recorded under.
     */
    public static String getMetricId() {
        return PreferencesHelper.getDeviceId();
    }

    public static void logAction(TrackedActionType actionType, TrackedParameterMap parameters) {
        record(actionType, parameters);
    }

    /**
     * A page view; one reached from the side menu is marked as such.
     */
    public static void pageViewed(TrackedActionType actionType, TrackedParameterType viewType, String tableName, String oid, TrackedParameterMap parameters) {
        // Entity keys go in first, then the caller's parameters, then the view type under TYPE.
        TrackedParameterMap all = entity(tableName, oid);
        all.putAll(parameters);
        all.put(TrackedParameterType.TYPE, viewType);
        // The flag is cleared on every page view, not only when it was set, so a caller must arm
        // it just before the page view it applies to.
        if (nextPageViewFromMenu) {
            all.put(TrackedParameterType.ACTION_CONTEXT, "menu");
        }
        nextPageViewFromMenu = false;
        record(actionType, all);
    }

    public static void setNextPageViewFromMenu(boolean fromMenu) {
        nextPageViewFromMenu = fromMenu;
    }

    public static void logAuthMetrics(TrackedParameterValue action) {
        TrackedParameterMap parameters = new TrackedParameterMap();
        parameters.put(TrackedParameterType.ACTION, action);
        record("AUTH", parameters);
    }

    public static void incrementTappedUnreadNotifications() {
        TrackedParameterMap parameters = new TrackedParameterMap();
        // Pre-increment stores the new total under TYPE: the first tap logs 1 and the third logs
        // 3.
        parameters.put(TrackedParameterType.TYPE, ++tappedUnreadNotifications);
        record("TAPPED_UNREAD_NOTIFICATION", parameters);
    }

    public static void logEventAlertAction(TrackedParameterValue alertType, TrackedParameterValue action, String oid, String tableName) {
        TrackedParameterMap parameters = entity(tableName, oid);
        parameters.put(TrackedParameterType.TYPE, alertType);
        parameters.put(TrackedParameterType.ACTION, action);
        record("EVENT_ALERT", parameters);
    }

    public static void logDetailPageMetrics(TrackedActionType actionType, String tableName, String oid) {
        record(actionType, entity(tableName, oid));
    }

    public static void logExternalLinkViewed(TrackedParameterContext context, String appUrl, String url) {
        TrackedParameterMap parameters = new TrackedParameterMap();
        parameters.put(TrackedParameterType.ACTION_CONTEXT, context);
        parameters.put(TrackedParameterType.TYPE, appUrl);
        parameters.put(TrackedParameterType.URL, url);
        record("EXTERNAL_LINK", parameters);
    }

    public static void logBookmarkMetrics(TrackedActionType actionType, TrackedParameterContext context, String tableName, String oid) {
        TrackedParameterMap parameters = entity(tableName, oid);
        parameters.put(TrackedParameterType.ACTION_CONTEXT, context);
        record(actionType, parameters);
    }

    public static void logEventDirectoryMetrics(TrackedParameterContext context, TrackedActionType actionType, LightWeightEvent event, TrackedParameterValue action) {
        TrackedParameterMap parameters = new TrackedParameterMap();
        parameters.put(TrackedParameterType.ACTION, action);
        // A null event is still logged, with a null event oid instead of a failure.
        parameters.put(TrackedParameterType.EVENT_OID, event != null ? event.getOid() : null);
        logEventDirectoryMetrics(context, actionType, parameters);
    }

    public static void logEventDirectoryMetrics(TrackedParameterContext context, TrackedActionType actionType, String eventOid) {
        TrackedParameterMap parameters = new TrackedParameterMap();
        parameters.put(TrackedParameterType.EVENT_OID, eventOid);
        logEventDirectoryMetrics(context, actionType, parameters);
    }

    /**
     * Shared tail of the two public overloads; a null context is left out of the map rather than
     * stored.
     */
    private static void logEventDirectoryMetrics(TrackedParameterContext context, TrackedActionType actionType, TrackedParameterMap parameters) {
        if (context != null) {
            parameters.put(TrackedParameterType.ACTION_CONTEXT, context);
        }
        record(actionType, parameters);
    }

    public static void logEventLaunchItemSelectedMetrics(LaunchItem launchItem) {
        // launchItem must not be null, since its oid and URL are read directly.
        TrackedParameterMap parameters = entity("launch_items", launchItem.getOid());
        parameters.put(TrackedParameterType.URL, launchItem.getUrl());
        record("LAUNCH_ITEM_SELECTED", parameters);
    }

    public static void logEventScheduleItem(TrackedParameterContext context, TrackedParameterValue type, TrackedParameterValue action, int errorCode, ScheduleItem scheduleItem) {
        // The entity is the record the schedule item points to, not the schedule item itself;
        // logAppointment below uses the item's own oid.
        TrackedParameterMap parameters = entity(scheduleItem.getEntityTableName(), scheduleItem.getEntityRecordOid());
        parameters.put(TrackedParameterType.ACTION_CONTEXT, context);
        parameters.put(TrackedParameterType.TYPE, type);
        parameters.put(TrackedParameterType.ACTION, action);
        // A non-zero error code is appended to the metric name, so 404 gives "EVENT_SCHEDULE_ITEM
        // error 404" while 0 gives the bare name.
        record("EVENT_SCHEDULE_ITEM" + (errorCode != 0 ? " error " + errorCode : ""), parameters);
    }

    public static void logAppointment(ScheduleItem scheduleItem, TrackedParameterContext context) {
        TrackedParameterMap parameters = entity("schedule_items", scheduleItem.getOid());
        parameters.put(TrackedParameterType.ACTION_CONTEXT, context);
        record("APPOINTMENT_CANCELED", parameters);
    }

    /**
     * Same entity as the cancel overload, but the invitee's state goes under ACTION, so the log
     * shows how the invitation was answered.
     */
    public static void logAppointment(ScheduleItemInvitee invitee, TrackedParameterContext context) {
        TrackedParameterMap parameters = entity("schedule_items", invitee.getScheduleItemOID());
        parameters.put(TrackedParameterType.ACTION_CONTEXT, context);
        parameters.put(TrackedParameterType.ACTION, invitee.getState());
        record("APPOINTMENT_ANSWERED", parameters);
    }

    public static void logPushEvent(String url, String eventOid, String eventShortName) {
        TrackedParameterMap parameters = new TrackedParameterMap();
        parameters.put(TrackedParameterType.URL, url);
        parameters.put(TrackedParameterType.EVENT_OID, eventOid);
        parameters.put(TrackedParameterType.EVENT_SHORTNAME, eventShortName);
        record("PUSH_OPENED", parameters);
    }
}
