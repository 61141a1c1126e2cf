/*
 * Runs as one step of a sync. It downloads the attendee directory JSON and, only if that arrived,
 * clears the event database's attendees table, stores the directory's content and records its
 * timestamp under lastAttendeeSync.
 */
package com.pelnenix.bearing.client.eventguide.sync.downsync;

import com.pelnenix.bearing.client.global.service.CompassUriBuilder;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.model.EventSetting;
import com.pelnenix.bearing.client.util.db.StorageManager;

import org.json.JSONObject;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Replaces the selected event's attendee list with the attendee directory's.
 */
public class AttendeeSync extends ContentSync {
    public static final String LAST_SYNC_SETTING = "lastAttendeeSync";

    public AttendeeSync(AtomicBoolean interrupt) {
        super(interrupt);
    }

    @Override
    protected void syncEvent(Event event) throws InterruptedException {
        JSONObject directory = fetch(new CompassUriBuilder(CompassUriBuilder.UrlType.V3_ATTENDEE_DIRECTORY_URL).appendAccessToken().toString());
        // The check comes after the blocking fetch, so an interrupt during the download stops the
        // task before the table is cleared.
        checkInterrupt();
        // A failed fetch leaves the stored attendees as they were.
        if (directory == null) {
            return;
        }
        StorageManager.getInstance().getEventDatabase(event.getOid()).delete("attendees", null, null);
        StorageManager.getInstance().storeEventContent(event.getOid(), directory);
        EventSetting.saveSettingValueForName(directory.optString("timestamp"), LAST_SYNC_SETTING);
    }
}
