package com.pelnenix.bearing.client.eventguide.schedule;

import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.Toast;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.eventguide.myschedule.MyScheduleHandler;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.model.Session;
import com.pelnenix.bearing.client.model.User;
import com.pelnenix.util.analytics.TrackedParameterContext;

/**
 * Adds a session to the user's schedule, or removes it, as the detail's schedule button asks. A
 * refusal is told as a schedule change of the session (sessionsFull when it is full, else
 * sessionsRefused) so its screens show it, with a toast.
 */
public class SessionRequirements {

    /**
     * With session capacity: a full session is refused before it is added.
     */
    public static void handleSessionSchedulingRequest(String eventOid, Session session, boolean add, TrackedParameterContext context) {
        // The capacity check uses the selected event, not eventOid; with no selected event it is
        // skipped.
        Event event = Event.getSelectedEvent();
        if (add && event != null) {
            int capacity = session.getCapacityStatus(false, false, event.getSessionCapacityIntegrationEnabled(), User.getInstance());
            if (!Session.isSchedulingEnabled(true, capacity)) {
                // Code 3 is the one refused() reports as full, so a full session looks the same
                // whether refused here or by MyScheduleHandler.
                refused(session, 3);
                return;
            }
        }
        handleSessionSchedulingRequestLegacy(eventOid, session, add, context);
    }

    /**
     * Adds or removes with no capacity check; any result but 0 is a refusal.
     */
    public static void handleSessionSchedulingRequestLegacy(String eventOid, Session session, boolean add, TrackedParameterContext context) {
        int result = add ? MyScheduleHandler.addToSchedule(session) : MyScheduleHandler.removeFromSchedule("activities", session.getOid());
        if (result != 0) {
            refused(session, result);
        }
    }

    /**
     * errorCode 3 becomes sessionsFull and the toast that says so; every other code becomes
     * sessionsRefused.
     */
    private static void refused(Session session, int errorCode) {
        Intent intent = new Intent("com.pelnenix.schedule.scheduleItemsChanged")
                .putExtra("changeType", errorCode == 3 ? "sessionsFull" : "sessionsRefused")
                .putExtra("changedOid", session.getOid());
        LocalBroadcastManager.getInstance(ApplicationDelegate.getContext()).sendBroadcast(intent);
        Toast.makeText(ApplicationDelegate.getContext(), errorCode == 3 ? R.string.session_detail_schedule_full : R.string.session_detail_schedule_refused,
                Toast.LENGTH_SHORT).show();
    }
}
