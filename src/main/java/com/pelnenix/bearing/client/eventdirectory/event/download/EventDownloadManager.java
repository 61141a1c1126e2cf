/*
 * Coordinates event downloads as a single shared instance. Prepare-event requests become
 * EventDownloadTask runs, queued one at a time on a single background thread, while each bigsync
 * request starts on a new thread of its own. The manager passes itself to every task as its
 * callback, so progress, completion and failure come back through its own callback methods, which
 * forward them to each listener registered with addCallback. mDownloaderMap holds tasks that are
 * queued or running, keyed by event oid, and stops the same event from being queued twice. An
 * entry leaves the map when its task completes, fails, or is paused or cancelled, and download
 * state is mirrored into EventCache with flags such as "queued" and "pausedDownload".
 */
package com.pelnenix.bearing.client.eventdirectory.event.download;

import android.text.TextUtils;

import com.pelnenix.bearing.analytics.AnalyticsEngine;
import com.pelnenix.bearing.client.eventdirectory.event.cache.EventCache;
import com.pelnenix.exception.DownloadException;
import com.pelnenix.util.analytics.TrackedActionType;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONException;
import org.json.JSONObject;

public class EventDownloadManager implements EventDownloadCallback {

    /**
     * Created lazily by getInstance.
     */
    private static EventDownloadManager instance;
    /**
     * Listeners are notified in the order they were added, and addCallback keeps duplicates out by
     * equals.
     */
    ArrayList<EventDownloadCallback> callbacks = new ArrayList<EventDownloadCallback>();
    /**
     * A LinkedHashMap keeps insertion order, so pauseAllDownloads visits tasks in the order they
     * were queued.
     */
    protected Map<String, EventDownloadTask> mDownloaderMap = new LinkedHashMap<>();

    /**
     * With one worker thread, prepare tasks run one after another in submission order.
     */
    private ExecutorService mExecutorService = Executors.newSingleThreadExecutor();

    private EventDownloadManager() {
    }

    /**
     * Double-checked locking: the outer check skips the lock once the instance exists, and the
     * inner check stops two threads that both saw null from each creating one.
     */
    public static EventDownloadManager getInstance() {
        if (instance == null) {
            synchronized (EventDownloadManager.class) {
                if (instance == null) {
                    instance = new EventDownloadManager();
                }
            }
        }
        return instance;
    }

    public void executeTask(EventDownloadRequest request) {

        // Type 3 prepares an event and type 4 runs a bigsync; any other value is silently ignored.
        switch (request.getTaskType()) {
            case 3:
                executePrepareEvent(request);
                break;
            case 4:
                executeBigsyncTask(request.getEventOid(), request.getDatabaseUrl(), request.isUserInitiated());
                break;
        }
    }


    public void executePrepareEvent(EventDownloadRequest request) {

        // Logged on every call, including repeat requests for an event already tracked, whereas
        // the second log below runs only when a task is actually queued.
        AnalyticsEngine.logEventDirectoryMetrics(null, TrackedActionType.EVENT_DOWNLOADED, request.getEventOid()); //download started (queued)

        if (!mDownloaderMap.containsKey(request.getEventOid())) {
            // Notify UI that we have been queued up for the download.
            JSONObject jsonObject = request.getEventJSON();
            // With no event JSON on the request, a minimal object with the oid and a "queued" flag
            // is built so the cache still gets an entry; a JSONException here is swallowed.
            if (jsonObject == null) {
                jsonObject = new JSONObject();
                try {
                    jsonObject.put("oid", request.getEventOid());
                    jsonObject.put("flag", "queued");
                } catch (JSONException exception) {
                }
            }

            EventCache.getInstance().addEventToCache(jsonObject, "queued");
            AnalyticsEngine.logEventDirectoryMetrics(null, TrackedActionType.EVENT_DOWNLOADED, request.getEventOid()); //add to download queue

            EventDownloadTask downloaderTask = new EventDownloadTask(request, this);
            // The task is registered before it is submitted, so a second request for the same oid
            // is dropped while the first waits in the queue.
            mDownloaderMap.put(request.getEventOid(), downloaderTask);
            executeEventDownloadTask(downloaderTask);//Execute download task
        }

    }

    /**
     * Protected and kept apart from the queuing logic, so a subclass can override how a task is
     * run.
     */
    protected void executeEventDownloadTask(EventDownloadTask downloaderTask) {
        mExecutorService.execute(downloaderTask);
    }


    /**
     * Bigsync tasks are not put in mDownloaderMap, so pause and cancel never reach them, and
     * repeated calls each start another thread.
     */
    public void executeBigsyncTask(final String eventOid, String databaseUrl, boolean isUserInitiated) {
        EventBigsyncTask eventSyncTask = new EventBigsyncTask(eventOid, databaseUrl, this, isUserInitiated);
        new Thread(eventSyncTask).start();
    }


    public void addCallback(EventDownloadCallback callback) {
        if (!callbacks.contains(callback)) {
            callbacks.add(callback);
        }
    }

    public void removeCallback(EventDownloadCallback callback) {
        callbacks.remove(callback);
    }

    /**
     * Dropping the task from the map lets a later prepare request queue the event again. The
     * cached event is flagged "pausedDownload" even when no task was tracked, as long as the cache
     * holds it.
     */
    public void pauseDownload(String eventOid) {
        if (mDownloaderMap.containsKey(eventOid)) {
            EventDownloadTask downloaderTask = mDownloaderMap.get(eventOid);
            if (downloaderTask != null) {
                downloaderTask.pause();
            }
            mDownloaderMap.remove(eventOid);
        }
        JSONObject eventJSON = EventCache.getInstance().getCachedEvent(eventOid);
        if (eventJSON != null) {
            EventCache.getInstance().addEventToCache(eventJSON, "pausedDownload");
        }
    }

    /**
     * Unlike pause, this removes the event from the cache entirely rather than reflagging it.
     */
    public void cancelDownload(String eventOid) {
        if (mDownloaderMap.containsKey(eventOid)) {
            EventDownloadTask downloaderTask = mDownloaderMap.get(eventOid);
            if (downloaderTask != null) {
                downloaderTask.cancel();
            }
            mDownloaderMap.remove(eventOid);
        }
        EventCache.getInstance().removeEventFromCache(eventOid);
    }

    public void pauseAllDownloads() {
        for (EventDownloadTask task : mDownloaderMap.values()) {
            if (task != null) {
                task.pause();
            }

            if (!TextUtils.isEmpty(task.eventOid)) {
                String eventOid = task.eventOid;
                JSONObject eventJSON = EventCache.getInstance().getCachedEvent(eventOid);
                if (eventJSON != null) {
                    EventCache.getInstance().addEventToCache(eventJSON, "pausedDownload");
                }
            }
        }
        // Cleared after the loop so every event can be requested again.
        mDownloaderMap.clear();
    }

    @Override
    public void onDownloadProgressUpdate(int taskType, int downloadProgress, String eventOid) {
        for (int i = 0; i < callbacks.size(); i++) {
            callbacks.get(i).onDownloadProgressUpdate(taskType, downloadProgress, eventOid);
        }
    }

    @Override
    public void onDownloadCompleted(int taskType, int taskId, String eventOid, ArrayList<String> fileList, boolean isForceDownload) {
        // The entry is removed before listeners run, so a listener reacting to completion can
        // queue the same event again.
        mDownloaderMap.remove(eventOid);
        for (int i = 0; i < callbacks.size(); i++) {
            callbacks.get(i).onDownloadCompleted(taskType, taskId, eventOid, fileList,
                    isForceDownload);
        }
    }

    @Override
    public void onDownloadFailed(int taskType, int taskId, String eventOid, Exception exception, boolean isForceDownload) {
        mDownloaderMap.remove(eventOid);
        // A DownloadException on one task pauses every other tracked task before listeners hear of
        // the failure; other exception types affect only the failed task.
        if (exception instanceof DownloadException) {
            pauseAllDownloads();
        }
        for (int i = 0; i < callbacks.size(); i++) {
            callbacks.get(i).onDownloadFailed(taskType, taskId, eventOid, exception,
                    isForceDownload);
        }
    }
}
