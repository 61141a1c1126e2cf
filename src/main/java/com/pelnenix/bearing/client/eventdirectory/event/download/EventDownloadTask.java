/*
 * Runs one type-3 download on whichever thread executes it. It fetches the directory info, puts
 * the event in EventCache as "downloading", syncs the database through EventBigsyncTask with the
 * same callback, and saves the event row as downloaded. Any exception along the way becomes a
 * single onDownloadFailed call, and taskId is 0 in every report.
 */
package com.pelnenix.bearing.client.eventdirectory.event.download;

import com.pelnenix.bearing.client.eventdirectory.event.cache.EventCache;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.notifications.NotificationSyncHelper;
import com.pelnenix.bearing.client.util.db.StorageManager;

import org.json.JSONObject;

import java.util.ArrayList;

/**
 * Downloads an event: reads its directory info ({event, database_url}), stores its database, then
 * saves the event as downloaded. Progress goes from 0 (started, once the event is known) to 100.
 * A paused or cancelled task stops at the next step and leaves the event not downloaded.
 */
public class EventDownloadTask implements Runnable {
    private final EventDownloadRequest request;
    private final EventDownloadCallback callback;
    final String eventOid;
    /**
     * Volatile because pause and cancel are called from a thread other than the one in run. Both
     * only set this flag, which is checked before the fetch, after the start report and after the
     * sync.
     */
    private volatile boolean stopped;

    public EventDownloadTask(EventDownloadRequest request, EventDownloadCallback callback) {
        this.request = request;
        this.callback = callback;
        this.eventOid = request.getEventOid();
    }

    public void pause() {
        stopped = true;
    }

    public void cancel() {
        stopped = true;
    }

    @Override
    public void run() {
        if (stopped) {
            return;
        }
        try {
            JSONObject info = (JSONObject) EventBigsyncTask.fetchJSON(request.getDirectoryInfoUrl());
            request.setEventJSON(info.getJSONObject("event"));
            request.setDatabaseUrl(info.getString("database_url"));
            // The event is cached before the 0 progress report so that the service's Start
            // broadcast can include its JSON.
            EventCache.getInstance().addEventToCache(request.getEventJSON(), "downloading");
            callback.onDownloadProgressUpdate(3, 0, eventOid);
            if (stopped) {
                return;
            }
            new EventBigsyncTask(eventOid, request.getDatabaseUrl(), callback, request.isUserInitiated()).syncDatabase();
            if (stopped) {
                // A stop during the sync deletes the stored database, so none is left behind for
                // an event that never gets marked as downloaded.
                StorageManager.getInstance().deleteEventDatabase(eventOid);
                return;
            }
            callback.onDownloadProgressUpdate(3, 90, eventOid);
            Event event = Event.fromJSON(request.getEventJSON());
            event.setDownloaded(true);
            event.save();
            NotificationSyncHelper.registerForEventNotifications(eventOid);
            callback.onDownloadProgressUpdate(3, 100, eventOid);
            callback.onDownloadCompleted(3, 0, eventOid, new ArrayList<String>(), request.isUserInitiated());
        } catch (Exception e) {
            callback.onDownloadFailed(3, 0, eventOid, e, request.isUserInitiated());
        }
    }
}
