/*
 * Looks up the event named by the activity's eventOid on a background thread. When the event
 * exists and is downloaded, the task stores it on the activity and migrates its database;
 * otherwise it reports GENERAL_ERROR without migrating. On the main thread the status goes back to
 * the activity, with the broadcast sent first and only for SUCCESS.
 */
package com.pelnenix.bearing.client.eventdirectory.controller;

import android.content.Intent;
import android.os.AsyncTask;
import android.support.v4.content.LocalBroadcastManager;

import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.util.db.EventDatabaseMigrationUtility;
import com.pelnenix.bearing.client.util.db.EventDatabaseMigrationUtility.MigrationStatus;

/**
 * Finds the downloaded event the activity opens and migrates its database, then hands the result
 * to the activity and tells listeners (com.pelnenix.didMigrateDb, extra "oid").
 */
class EventMigrationTask extends AsyncTask<Void, Void, MigrationStatus> {
    private final EventOpeningActivity activity;

    EventMigrationTask(EventOpeningActivity activity) {
        this.activity = activity;
    }

    @Override
    protected MigrationStatus doInBackground(Void... params) {
        Event event = Event.findFirstByOid(Event.class, activity.eventOid);
        if (event == null || !event.isDownloaded()) {
            return MigrationStatus.GENERAL_ERROR;
        }
        activity.event = event;
        return EventDatabaseMigrationUtility.migrateEventDatabase(activity.eventOid);
    }

    @Override
    protected void onPostExecute(MigrationStatus status) {
        if (status == MigrationStatus.SUCCESS) {
            LocalBroadcastManager.getInstance(activity).sendBroadcast(new Intent("com.pelnenix.didMigrateDb").putExtra("oid", activity.eventOid));
        }
        // Called for every status, so the activity handles failures as well as success.
        activity.openEventWithMigrationResult(status);
    }
}
