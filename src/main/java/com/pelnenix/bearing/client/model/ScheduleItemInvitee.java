/*
 * Stores one invitee of a schedule item, keyed by schedule_item_oid and attendee_ident, with the
 * invitee's answer kept as a State name. The oid, item, attendee and state columns are the ones
 * sent to the hub.
 */
package com.pelnenix.bearing.client.model;

import java.util.LinkedHashMap;

/**
 * A person invited to an appointment of the schedule, and their answer.
 */
@DatabaseTable(tableName = "schedule_item_invitees")
public class ScheduleItemInvitee extends SyncObject implements IUpSyncable {

    public enum State {
        ACCEPTED,
        DECLINED,
        PENDING
    }

    @Override
    public LinkedHashMap<String, Class<?>> propertyNamesAndTypes() {
        LinkedHashMap<String, Class<?>> names = super.propertyNamesAndTypes();
        names.put("schedule_item_oid", String.class);
        names.put("attendee_ident", String.class);
        names.put("name", String.class);
        names.put("avatar_url", String.class);
        names.put("state", String.class);
        return names;
    }

    @Override
    public String[] upSyncedFields() {
        return new String[]{"oid", "schedule_item_oid", "attendee_ident", "state"};
    }

    public String getScheduleItemOID() {
        return getAsString("schedule_item_oid");
    }

    public String getName() {
        return getAsString("name");
    }

    public String getAttendeeIdent() {
        return getAsString("attendee_ident");
    }

    public String getAvatarUrl() {
        return getAsString("avatar_url");
    }

    /**
     * The stored answer, or null.
     */
    public State getState() {
        String state = getAsString("state");
        // valueOf needs the exact upper-case name, so a stored "accepted" would throw
        // IllegalArgumentException rather than return null.
        return state != null ? State.valueOf(state) : null;
    }

    public void saveWithState(State state) {
        // The answer is stored as the enum's name, which is what getState parses back.
        put("state", state.name());
        save();
    }
}
