/*
 * Declares the columns of a programme session row and derives what the schedule screens need from
 * them. That covers parsed times, pictures and documents through Asset under "activities", whether
 * the session is a subsession or has subsessions, and a capacity status. getCapacityStatus
 * combines the user's schedule state, the event's capacity setting and the row's session_state,
 * capacity and attendee_count into a CAPACITY constant. isSchedulingEnabled uses that status to
 * decide whether the session may be added.
 */
package com.pelnenix.bearing.client.model;

import android.text.TextUtils;

import com.pelnenix.util.date.DateUtility;

import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * A session of the event's programme (the servers call it an activity). A subsession names its
 * parent session; capacity and attendee_count give how full it is, and session_state "full" says
 * the server counts it full.
 */
@DatabaseTable(tableName = "activities")
public class Session extends SyncObject {
    /** Capacity statuses, as getCapacityStatus gives them. */
    public static final int CAPACITY_NOT_TRACKED = 0;
    public static final int CAPACITY_AVAILABLE = 1;
    public static final int CAPACITY_SCHEDULED = 2;
    public static final int CAPACITY_PENDING = 3;
    public static final int CAPACITY_FULL = 4;
    /**
     * getCapacityStatus returns only these six values; compare results with the constants, not
     * with their numbers.
     */
    public static final int CAPACITY_FULL_BY_STATE = 7;

    @Override
    public LinkedHashMap<String, Class<?>> propertyNamesAndTypes() {
        LinkedHashMap<String, Class<?>> names = super.propertyNamesAndTypes();
        names.put("name", String.class);
        names.put("session_description", String.class);
        names.put("start_datetime", String.class);
        names.put("end_datetime", String.class);
        names.put("location_name", String.class);
        names.put("location_oid", String.class);
        names.put("track_oid", String.class);
        names.put("parent_session_oid", String.class);
        names.put("related_session_oids", String.class);
        names.put("session_code", String.class);
        names.put("icon_name", String.class);
        names.put("session_state", String.class);
        names.put("capacity", Integer.class);
        names.put("attendee_count", Integer.class);
        names.put("checked_in", Boolean.class);
        names.put("tag_oids", String.class);
        return names;
    }

    public String getName() {
        return getAsString("name");
    }

    public String getSessionDescription() {
        return getAsString("session_description");
    }

    public Date getStartDatetime() {
        return DateUtility.stringToDate(getAsString("start_datetime"));
    }

    public Date getEndDatetime() {
        return DateUtility.stringToDate(getAsString("end_datetime"));
    }

    public String getLocationName() {
        return getAsString("location_name");
    }

    public String getLocationOid() {
        return getAsString("location_oid");
    }

    public String getTrackOid() {
        return getAsString("track_oid");
    }

    public String getParentSessionOid() {
        return getAsString("parent_session_oid");
    }

    public String getSessionCode() {
        return getAsString("session_code");
    }

    public String getIconName() {
        return getAsString("icon_name");
    }

    public String getSessionState() {
        return getAsString("session_state");
    }

    public void setSessionState(String sessionState) {
        put("session_state", sessionState);
    }

    public boolean userHasCheckedIn() {
        return getAsBoolean("checked_in");
    }

    public Asset imageMainAsset() {
        // The first IMAGE_MAIN asset is the main picture; an empty list gives null.
        List<Asset> images = Asset.assetsOf("activities", getOid(), "IMAGE_MAIN");
        return images.isEmpty() ? null : images.get(0);
    }

    public List<Asset> imageDetailAssets() {
        return Asset.assetsOf("activities", getOid(), "IMAGE_DETAIL");
    }

    public List<Asset> documentAssets() {
        return Asset.documentsOf("activities", getOid());
    }

    /**
     * How full the session is for this user: scheduled or pending for them, else (with the capacity
     * integration on) full or available, else not tracked.
     */
    public int getCapacityStatus(boolean userHasSessionScheduled, boolean scheduleButtonDisabled, boolean capacityIntegrationEnabled, User user) {
        // The user's own schedule takes precedence over any fullness check. A session already on
        // their schedule reads as scheduled, or as pending when the schedule button is disabled.
        if (userHasSessionScheduled) {
            return scheduleButtonDisabled ? CAPACITY_PENDING : CAPACITY_SCHEDULED;
        }
        // With the capacity integration off, no fullness is reported, even for a full session.
        if (!capacityIntegrationEnabled) {
            return CAPACITY_NOT_TRACKED;
        }
        // The server's "full" state is checked before the counts, and the match is case-sensitive.
        if ("full".equals(getSessionState())) {
            return CAPACITY_FULL_BY_STATE;
        }
        Integer capacity = getAsInteger("capacity");
        Integer count = getAsInteger("attendee_count");
        // Both numbers must be present. For example, capacity 50 with 50 attendees gives
        // CAPACITY_FULL, while 49 attendees falls through to available or pending.
        if (capacity != null && count != null && count >= capacity) {
            return CAPACITY_FULL;
        }
        // The session is neither scheduled nor full here, yet a disabled button still reads as
        // pending.
        return scheduleButtonDisabled ? CAPACITY_PENDING : CAPACITY_AVAILABLE;
    }

    /**
     * A full session can't be added to a schedule.
     */
    public static boolean isSchedulingEnabled(boolean eventSchedulingEnabled, int capacityStatus) {
        // Any status except the two full ones allows scheduling when the event allows it,
        // including not tracked and already scheduled.
        return eventSchedulingEnabled && capacityStatus != CAPACITY_FULL && capacityStatus != CAPACITY_FULL_BY_STATE;
    }

    public static boolean isSubsession(Session session) {
        // An empty parent oid counts as no parent, the same as null.
        return !TextUtils.isEmpty(session.getParentSessionOid());
    }

    public static boolean hasSubsessions(Session session) {
        // Looks for any session that names this one as its parent and stops at the first match.
        return findFirstByField(Session.class, "parent_session_oid", session.getOid()) != null;
    }
}
