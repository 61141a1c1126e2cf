/*
 * Holds everything a session detail header shows in one Bundle that the Builder fills and the
 * typed getters read back. A few setters change that same bundle after build: reminder, bookmark,
 * schedule button, schedule action and capacity. Each key is a string literal repeated in the
 * Builder, the getter and the setter, so a mismatched spelling makes the getter quietly return its
 * default. Parcelling writes only the bundle, so the callback never crosses a parcel and must be
 * set again on a restored section.
 */
package com.pelnenix.bearing.client.model;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import com.pelnenix.bearing.client.eventguide.detail.adapter.SessionDetailMainCallback;
import com.pelnenix.bearing.client.eventguide.myschedule.AvailableAction;

/**
 * The top of a session's detail: what it shows of the session, and the state of its buttons.
 */
public class SessionDetailMainSection implements Parcelable {
    /**
     * Backs every getter and setter and is the only state written to a parcel; string keys that
     * were never put read as null.
     */
    private final Bundle fields;
    /**
     * Lives outside the bundle, so a section rebuilt by CREATOR starts with a null callback.
     */
    private SessionDetailMainCallback sessionDetailMainCallback;

    /**
     * Private, so instances come only from Builder.build or from CREATOR, both of which hand in
     * the bundle that becomes the section's state.
     */
    private SessionDetailMainSection(Bundle fields) {
        this.fields = fields;
    }

    public String getOid() {
        return fields.getString("oid");
    }

    public String getTableName() {
        return fields.getString("tableName");
    }

    public String getSessionName() {
        return fields.getString("sessionName");
    }

    public String getTime() {
        return fields.getString("time");
    }

    public String getImageUrl() {
        return fields.getString("imageUrl");
    }

    public String getLocationName() {
        return fields.getString("locationName");
    }

    public String getLocationOid() {
        return fields.getString("locationOid");
    }

    public String getParentName() {
        return fields.getString("parentName");
    }

    public String getTrackName() {
        return fields.getString("trackName");
    }

    public String getTrackColor() {
        return fields.getString("trackColor");
    }

    public String getCodeName() {
        return fields.getString("codeName");
    }

    public String getIconName() {
        return fields.getString("iconName");
    }

    /**
     * Bundle.getBoolean yields false for a key never put, so a builder that skipped this flag
     * reads as not a subsession.
     */
    public boolean isSubsession() {
        return fields.getBoolean("isSubsession");
    }

    public boolean hasSubsessions() {
        return fields.getBoolean("hasSubsessions");
    }

    public boolean hasReminder() {
        return fields.getBoolean("hasReminder");
    }

    public void setHasReminder(boolean hasReminder) {
        fields.putBoolean("hasReminder", hasReminder);
    }

    public boolean isBookmarked() {
        return fields.getBoolean("isBookmarked");
    }

    public void setIsBookmarked(boolean isBookmarked) {
        fields.putBoolean("isBookmarked", isBookmarked);
    }

    /**
     * Unlike the other flags this one defaults to true, and the Builder has no method for it, so
     * the button starts enabled until setIsScheduleButtonEnabled(false) is called.
     */
    public boolean isScheduleButtonEnabled() {
        return fields.getBoolean("isScheduleButtonEnabled", true);
    }

    public void setIsScheduleButtonEnabled(boolean enabled) {
        fields.putBoolean("isScheduleButtonEnabled", enabled);
    }

    /**
     * Null until setAvailableScheduleAction runs, because neither the Builder nor any other shown
     * path puts this key.
     */
    public AvailableAction getAvailableScheduleAction() {
        return (AvailableAction) fields.getSerializable("availableScheduleAction");
    }

    public void setAvailableScheduleAction(AvailableAction action) {
        fields.putSerializable("availableScheduleAction", action);
    }

    /**
     * Reads 0 when setCapacityStatus was never called.
     */
    public int getCapacityStatus() {
        return fields.getInt("capacityStatus");
    }

    public void setCapacityStatus(int capacityStatus) {
        fields.putInt("capacityStatus", capacityStatus);
    }

    public SessionDetailMainCallback getSessionDetailMainCallback() {
        return sessionDetailMainCallback;
    }

    public void setSessionDetailMainCallback(SessionDetailMainCallback callback) {
        sessionDetailMainCallback = callback;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Only the bundle is written; the callback is dropped here.
        dest.writeBundle(fields);
    }

    public static final Creator<SessionDetailMainSection> CREATOR = new Creator<SessionDetailMainSection>() {
        @Override
        public SessionDetailMainSection createFromParcel(Parcel source) {
            // Passing this class's loader lets the bundle resolve the Serializable AvailableAction
            // stored in it when it is unparcelled.
            return new SessionDetailMainSection(source.readBundle(SessionDetailMainSection.class.getClassLoader()));
        }

        @Override
        public SessionDetailMainSection[] newArray(int size) {
            return new SessionDetailMainSection[size];
        }
    };

    /**
     * Collects values into a fresh Bundle; any key left unset reads as the getter's default (null,
     * false or 0, or true for the schedule button).
     */
    public static class Builder {
        private final Bundle fields = new Bundle();

        /**
         * Shared by the string setters only; the boolean setters call putBoolean themselves and
         * return this for chaining.
         */
        private Builder put(String key, String value) {
            fields.putString(key, value);
            return this;
        }

        public Builder oid(String oid) {
            return put("oid", oid);
        }

        public Builder tableName(String tableName) {
            return put("tableName", tableName);
        }

        public Builder sessionName(String sessionName) {
            return put("sessionName", sessionName);
        }

        public Builder time(String time) {
            return put("time", time);
        }

        public Builder imageUrl(String imageUrl) {
            return put("imageUrl", imageUrl);
        }

        public Builder locationName(String locationName) {
            return put("locationName", locationName);
        }

        public Builder locationOid(String locationOid) {
            return put("locationOid", locationOid);
        }

        public Builder parentName(String parentName) {
            return put("parentName", parentName);
        }

        public Builder parentOid(String parentOid) {
            return put("parentOid", parentOid);
        }

        public Builder trackName(String trackName) {
            return put("trackName", trackName);
        }

        public Builder trackColor(String trackColor) {
            return put("trackColor", trackColor);
        }

        public Builder codeName(String codeName) {
            return put("codeName", codeName);
        }

        public Builder iconName(String iconName) {
            return put("iconName", iconName);
        }

        public Builder isSubsession(boolean isSubsession) {
            fields.putBoolean("isSubsession", isSubsession);
            return this;
        }

        public Builder hasSubsessions(boolean hasSubsessions) {
            fields.putBoolean("hasSubsessions", hasSubsessions);
            return this;
        }

        public Builder hasReminder(boolean hasReminder) {
            fields.putBoolean("hasReminder", hasReminder);
            return this;
        }

        public Builder isBookmarked(boolean isBookmarked) {
            fields.putBoolean("isBookmarked", isBookmarked);
            return this;
        }

        /**
         * Passes the builder's own bundle without copying it, so the section and the builder share
         * state and later builder calls also change this section.
         */
        public SessionDetailMainSection build() {
            return new SessionDetailMainSection(fields);
        }
    }
}
