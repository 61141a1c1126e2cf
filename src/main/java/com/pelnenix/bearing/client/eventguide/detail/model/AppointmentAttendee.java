package com.pelnenix.bearing.client.eventguide.detail.model;

import android.text.TextUtils;

import com.pelnenix.bearing.client.model.ScheduleItemInvitee;

/**
 * A person invited to an appointment, as its detail lists them.
 */
public class AppointmentAttendee {
    private final ScheduleItemInvitee invitee;

    public AppointmentAttendee(ScheduleItemInvitee invitee) {
        this.invitee = invitee;
    }

    public String getName() {
        return invitee.getName();
    }

    public String getAvatarUrl() {
        return invitee.getAvatarUrl();
    }

    /**
     * The first letters of the name's words, as "AL" for Ann Lee.
     */
    public String getInitials() {
        StringBuilder initials = new StringBuilder();
        // A null name gives no initials. Empty words from extra whitespace are skipped, so "  ann
        // lee" gives "AL".
        for (String word : (getName() != null ? getName() : "").split("\\s+")) {
            if (!word.isEmpty()) {
                initials.append(Character.toUpperCase(word.charAt(0)));
            }
        }
        return initials.toString();
    }

    public ScheduleItemInvitee.State getState() {
        return invitee.getState();
    }

    /**
     * The attendee's page, or null for an invitee who is not an attendee.
     */
    public String getDetailUrl() {
        // A null or empty attendee ident means no page.
        return TextUtils.isEmpty(invitee.getAttendeeIdent()) ? null : "nx://detail?tableName=attendees&oid=" + invitee.getAttendeeIdent();
    }
}
