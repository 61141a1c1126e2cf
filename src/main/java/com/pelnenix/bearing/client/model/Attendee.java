/*
 * Attendee maps an attendee row's name parts, contact id, avatar URL, list position and visibility
 * flag, and exposes the name and contact id through IContact so it can be handled wherever a
 * contact is expected.
 */
package com.pelnenix.bearing.client.model;

import java.util.LinkedHashMap;

/**
 * A person on the event's attendee list.
 */
@DatabaseTable(tableName = "attendees")
public class Attendee extends SyncObject implements IContact {

    @Override
    public LinkedHashMap<String, Class<?>> propertyNamesAndTypes() {
        // Adds the attendee columns after the superclass's; visible_on_attendee_list and
        // sort_index are stored but have no getter here.
        LinkedHashMap<String, Class<?>> names = super.propertyNamesAndTypes();
        names.put("first_name", String.class);
        names.put("last_name", String.class);
        names.put("suffix", String.class);
        names.put("contact_id", String.class);
        names.put("avatar_url", String.class);
        names.put("sort_index", Integer.class);
        names.put("visible_on_attendee_list", Boolean.class);
        return names;
    }

    @Override
    public String getContactId() {
        return getAsString("contact_id");
    }

    @Override
    public String getFirstName() {
        return getAsString("first_name");
    }

    @Override
    public String getLastName() {
        return getAsString("last_name");
    }

    @Override
    public String getSuffix() {
        return getAsString("suffix");
    }

    public String getAvatarUrl() {
        return getAsString("avatar_url");
    }
}
