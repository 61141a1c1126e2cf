/*
 * Runs synchronously on the caller's thread. It clears the selection if it is this event, drops
 * notification subscriptions and the stored database, marks the row not downloaded, and then tells
 * observers of the events URI to reload.
 */
package com.pelnenix.bearing.client.eventdirectory.event.download;

import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.notifications.NotificationSyncHelper;
import com.pelnenix.bearing.client.util.db.AppContentProvider;
import com.pelnenix.bearing.client.util.db.StorageManager;

/**
 * Removes a downloaded event's content from the device; the event stays in the directory, no
 * longer downloaded.
 */
public class EventRemovalTask {
    private final String eventOid;

    public EventRemovalTask(String eventOid) {
        this.eventOid = eventOid;
    }

    public void removeEvent() {
        if (eventOid.equals(Event.getSelectedEventOid())) {
            Event.setSelectedEvent((Event) null);
        }
        NotificationSyncHelper.unsubscribeFromNotifications(eventOid);
        StorageManager.getInstance().deleteEventDatabase(eventOid);
        Event event = Event.findFirstByOid(Event.class, eventOid);
        // An oid with no saved row still has its database and subscriptions removed; only the flag
        // update is skipped.
        if (event != null) {
            event.setDownloaded(false);
            event.save();
        }
        ApplicationDelegate.getContext().getContentResolver().notifyChange(AppContentProvider.getEventsUri(), null);
    }
}
