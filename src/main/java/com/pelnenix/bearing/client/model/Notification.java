package com.pelnenix.bearing.client.model;

import android.os.Bundle;

import com.pelnenix.util.date.DateUtility;

import java.util.Date;
import java.util.LinkedHashMap;

/**
 * A message the event's organisers sent, as the event's data holds it or as a push brought it;
 * the activity feed lists them, and one is read once the user has seen the list up to its publish
 * time.
 */
@DatabaseTable(tableName = "notifications")
public class Notification extends SyncObject {

    /**
     * read is kept on this device and is not among the columns a push fills.
     */
    @Override
    public LinkedHashMap<String, Class<?>> propertyNamesAndTypes() {
        LinkedHashMap<String, Class<?>> names = super.propertyNamesAndTypes();
        names.put("message", String.class);
        names.put("published_at", String.class);
        names.put("nx_url", String.class);
        names.put("event_oid", String.class);
        names.put("read", Boolean.class);
        return names;
    }

    /**
     * The notification a push carries: its event_oid, message, nx_url and published_at extras.
     */
    public static Notification fromBundle(Bundle push) {
        // The notification is only built here; nothing is saved.
        Notification notification = new Notification();
        // The oid is taken too. A missing extra gives null, so that column is left empty.
        for (String name : new String[]{"oid", "event_oid", "message", "nx_url", "published_at"}) {
            notification.put(name, push.getString(name));
        }
        return notification;
    }

    public String getEventOid() {
        return getAsString("event_oid");
    }

    public String getMessage() {
        return getAsString("message");
    }

    /**
     * Null when the stored text is missing or can't be parsed.
     */
    public Date getPublishedAt() {
        return DateUtility.stringToDate(getAsString("published_at"));
    }

    public String getNxUrl() {
        return getAsString("nx_url");
    }
}
