/*
 * Parses the response into an Event on a background thread and marks it as a preview when asked.
 * It then saves it, refreshes the event-specific URL mapping if it is the selected event, and
 * notifies observers of the event's content URI. JSON that can't be parsed is logged and nothing
 * is saved.
 */
package com.pelnenix.bearing.client.eventguide.sync.eventsync;

import android.os.AsyncTask;

import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.global.service.CompassUriBuilder;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.util.db.AppContentProvider;
import com.pelnenix.util.CCLogger;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stores an event the server sent (its JSON) over the stored one, keeping what only the app knows
 * of it, such as whether it is downloaded.
 */
class EventFetchAsyncTask extends AsyncTask<Void, Void, Void> {
    private final String response;
    private final boolean preview;

    EventFetchAsyncTask(String response, boolean preview) {
        this.response = response;
        this.preview = preview;
    }

    @Override
    protected Void doInBackground(Void... params) {
        try {
            Event event = Event.fromJSON(new JSONObject(response));
            // is_preview is only ever set to true here. When preview is false, the value fromJSON
            // produced is left as it is.
            if (preview) {
                event.put("is_preview", true);
            }
            event.save();
            // The URL mapping is refreshed after the save, so it reads the event as just stored.
            if (event.getOid().equals(Event.getSelectedEventOid())) {
                CompassUriBuilder.refreshEventSpecificUrlMapping();
            }
            ApplicationDelegate.getContext().getContentResolver().notifyChange(AppContentProvider.getEventUri(event), null);
        } catch (JSONException e) {
            CCLogger.error("EventFetchAsyncTask", "doInBackground", "unreadable event", e);
        }
        return null;
    }
}
