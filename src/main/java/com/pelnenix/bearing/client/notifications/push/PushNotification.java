package com.pelnenix.bearing.client.notifications.push;

import com.pelnenix.bearing.client.model.EventNotification;

import java.util.Date;

/**
 * A push as the app remembers it: its message and when it arrived.
 */
public class PushNotification {
    private final String message;
    private final Date receivedAt;

    public PushNotification(String message, Date receivedAt) {
        this.message = message;
        this.receivedAt = receivedAt;
    }

    /**
     * The push an event notification should have come with.
     */
    public PushNotification(EventNotification eventNotification) {
        // The notification's published time stands as the arrival time.
        this(eventNotification.getEventMessage(), eventNotification.getPublishedAt());
    }

    public String getMessage() {
        return message;
    }

    public Date getReceivedAt() {
        return receivedAt;
    }
}
