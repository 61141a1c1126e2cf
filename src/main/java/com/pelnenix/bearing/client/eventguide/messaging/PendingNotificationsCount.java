package com.pelnenix.bearing.client.eventguide.messaging;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The unread message count of each of the user's conversations, which the messaging service
 * reports (broadcasting com.pelnenix.unreadMessages); the build has no messaging service, so no
 * conversation reports one.
 */
public class PendingNotificationsCount {
    private static final PendingNotificationsCount instance = new PendingNotificationsCount();

    /**
     * A concurrent map, so iterating it does not throw while another thread updates it.
     */
    private final Map<String, Long> unreadByChannel = new ConcurrentHashMap<>();

    public static PendingNotificationsCount getInstance() {
        return instance;
    }

    /**
     * The unread messages across all conversations.
     */
    public long aggregate() {
        // With no conversations the total is 0.
        long total = 0;
        for (long unread : unreadByChannel.values()) {
            total += unread;
        }
        return total;
    }
}
