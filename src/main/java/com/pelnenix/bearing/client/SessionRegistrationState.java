package com.pelnenix.bearing.client;

import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

/**
 * Tells the screens that a session was added to or removed from the schedule
 * (com.pelnenix.schedule.scheduleItemsChanged, with changeType and changedOid).
 */
public class SessionRegistrationState {

    public static void sendAddRemoveBroadcast(boolean added, String sessionOid) {
        Intent intent = new Intent("com.pelnenix.schedule.scheduleItemsChanged")
                .putExtra("changeType", added ? "sessionsAdded" : "sessionsRemoved")
                .putExtra("changedOid", sessionOid);
        // Sent locally, so only receivers in this process get it; the application context must
        // already be set.
        LocalBroadcastManager.getInstance(ApplicationDelegate.getContext()).sendBroadcast(intent);
    }
}
