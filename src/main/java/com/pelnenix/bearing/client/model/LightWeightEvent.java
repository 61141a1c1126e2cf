/*
 * Keeps a small copy of an event's fields as text for directory lists and passes it between
 * Android components as a Parcel. Instances come from an Event or, through Event.fromJSON, from a
 * JSON directory entry. Dates stay as their stored strings and are parsed only when getStartDate
 * asks for them. The parcel holds all seven fields as one string array, so writeToParcel and
 * CREATOR must keep the same positions.
 */
package com.pelnenix.bearing.client.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.pelnenix.util.date.DateUtility;

import org.json.JSONObject;

import java.util.Calendar;
import java.util.Date;

/**
 * What the directory shows of an event, from the server's list or from the database.
 */
public class LightWeightEvent implements Parcelable {
    private String oid;
    private String name;
    private String type;
    private String directoryInfoUrl;
    private String startDate;
    private String endDate;
    private String thumbUrl;

    public static LightWeightEvent fromEvent(Event event) {
        LightWeightEvent lightWeightEvent = new LightWeightEvent();
        lightWeightEvent.oid = event.getOid();
        lightWeightEvent.name = event.getName();
        lightWeightEvent.type = event.getType();
        lightWeightEvent.directoryInfoUrl = event.getDirectoryInfoUrl();
        lightWeightEvent.startDate = event.getStartDate();
        lightWeightEvent.endDate = event.getEndDate();
        lightWeightEvent.thumbUrl = event.getEventThumbUrl();
        return lightWeightEvent;
    }

    /**
     * From a directory entry, whose keys are those of the event's JSON.
     */
    public static LightWeightEvent fromJSON(JSONObject json) {
        return fromEvent(Event.fromJSON(json));
    }

    public String getOid() {
        return oid;
    }

    public String getName() {
        return name;
    }

    public String getType() {
        return type;
    }

    public String getDirectoryInfoUrl() {
        return directoryInfoUrl;
    }

    public String getThumbUrl() {
        return thumbUrl;
    }

    public Calendar getStartDate() {
        // Returns null rather than a Calendar when the start text is missing or DateUtility can't
        // parse it.
        Date date = DateUtility.stringToDate(startDate);
        if (date == null) {
            return null;
        }
        // A fresh Calendar in the device's default zone, set to the parsed instant.
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        return calendar;
    }

    public String getStartDateAsString() {
        return startDate;
    }

    public String getEndDateAsString() {
        return endDate;
    }

    /**
     * -1 when this event comes first (earlier start, or same start and earlier end), 1 when it
     * comes after, 0 when both times match. Dates compare as their stored text.
     */
    public int compareTimeOrderOfLightWeightEvent(LightWeightEvent other) {
        int order = compare(startDate, other.startDate);
        // End times are compared only when the start texts tie.
        return order != 0 ? order : compare(endDate, other.endDate);
    }

    private static int compare(String a, String b) {
        // String.valueOf turns a null date into the text "null", so a missing date sorts as that
        // word instead of throwing. signum clamps the difference to -1, 0 or 1; for example
        // "10:00" against "09:00" differs first at '1' versus '0' and gives 1.
        return Integer.signum(String.valueOf(a).compareTo(String.valueOf(b)));
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The index order here is the contract with createFromParcel: 0 is oid and 6 is thumbUrl.
        dest.writeStringArray(new String[]{oid, name, type, directoryInfoUrl, startDate, endDate, thumbUrl});
    }

    public static final Creator<LightWeightEvent> CREATOR = new Creator<LightWeightEvent>() {
        @Override
        public LightWeightEvent createFromParcel(Parcel source) {
            String[] fields = source.createStringArray();
            LightWeightEvent event = new LightWeightEvent();
            event.oid = fields[0];
            event.name = fields[1];
            event.type = fields[2];
            event.directoryInfoUrl = fields[3];
            event.startDate = fields[4];
            event.endDate = fields[5];
            event.thumbUrl = fields[6];
            return event;
        }

        @Override
        public LightWeightEvent[] newArray(int size) {
            return new LightWeightEvent[size];
        }
    };
}
