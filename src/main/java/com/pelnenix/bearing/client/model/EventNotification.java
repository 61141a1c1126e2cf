package com.pelnenix.bearing.client.model;

import java.util.Date;
import java.util.List;

/**
 * A notification as the selected event's data holds it, to be checked against the pushes that
 * arrived.
 */
public class EventNotification extends Notification {

    /**
     * The event's most recently published notification, or null.
     */
    public static EventNotification newest() {
        // Reads every row, newest published_at first, and uses only the first.
        List<EventNotification> newest = findByCriteria(EventNotification.class, null, "published_at DESC");
        return newest.isEmpty() ? null : newest.get(0);
    }

    public String getEventMessage() {
        return getMessage();
    }

    public long getElapsedTimeInMinutesSinceCreation() {
        Date published = getPublishedAt();
        // Whole minutes, rounded toward zero; e.g. 150000 ms gives 2. No publish date gives 0, and
        // a date over a minute ahead gives a negative number.
        return published != null ? (System.currentTimeMillis() - published.getTime()) / 60000 : 0;
    }
}
