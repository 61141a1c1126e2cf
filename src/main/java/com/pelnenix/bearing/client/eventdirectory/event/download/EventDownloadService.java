/*
 * Bridges bound clients and EventDownloadManager: Messenger messages start or cancel downloads,
 * and the manager's progress, completion and failure callbacks come back here to be sent as local
 * broadcasts. The service is registered as a manager callback from onCreate until onDestroy. Each
 * broadcast carries the event oid and, when EventCache still holds the event, its JSON. Because of
 * that, the order of broadcasting and cache removal matters.
 */
package com.pelnenix.bearing.client.eventdirectory.event.download;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.support.v4.content.LocalBroadcastManager;

import com.pelnenix.bearing.client.eventdirectory.event.cache.EventCache;

import org.json.JSONObject;

import java.util.ArrayList;

/**
 * A bound service that takes download messages (what 3: an EventDownloadRequest to prepare an
 * event, what 7: the oid of a download to cancel) for EventDownloadManager, and turns the manager's
 * callbacks into the "event" broadcasts that DownloadReceiver delivers.
 */
public class EventDownloadService extends Service implements EventDownloadCallback {

    /**
     * The handler runs on the main looper, so executeTask and cancelDownload are always called on
     * the main thread, whichever thread sent the message. msg.obj must be of the type each case
     * casts it to, or the cast throws.
     */
    private final Messenger messenger = new Messenger(new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 3:
                    EventDownloadManager.getInstance().executeTask((EventDownloadRequest) msg.obj);
                    break;
                case 7:
                    EventDownloadManager.getInstance().cancelDownload((String) msg.obj);
                    break;
                default:
                    super.handleMessage(msg);
            }
        }
    });

    @Override
    public void onCreate() {
        super.onCreate();
        EventDownloadManager.getInstance().addCallback(this);
    }

    @Override
    public void onDestroy() {
        EventDownloadManager.getInstance().removeCallback(this);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return messenger.getBinder();
    }

    private void broadcast(String kind, String eventOid, Intent intent) {
        intent.setAction(DownloadReceiver.getAction("event", kind));
        intent.putExtra(DownloadReceiver.EXTRA_EVENT_OID, eventOid);
        JSONObject eventJson = EventCache.getInstance().getCachedEvent(eventOid);
        if (eventJson != null) {
            intent.putExtra(DownloadReceiver.EXTRA_EVENT_JSON, eventJson.toString());
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    @Override
    public void onDownloadProgressUpdate(int taskType, int downloadProgress, String eventOid) {
        // A progress of 0 is sent as "Start" and any other value as "Update". EventDownloadTask
        // reports 0, 90 and 100, which gives Start, Update and Update.
        broadcast(downloadProgress == 0 ? "Start" : "Update", eventOid, new Intent().putExtra(DownloadReceiver.EXTRA_PROGRESS, downloadProgress));
    }

    @Override
    public void onDownloadCompleted(int taskType, int taskId, String eventOid, ArrayList<String> fileList, boolean isForceDownload) {
        // The broadcast goes out before the cache entry is dropped, so the Complete intent can
        // still carry the event JSON; the failure path below keeps the same order.
        broadcast("Complete", eventOid, new Intent());
        EventCache.getInstance().removeEventFromCache(eventOid);
    }

    @Override
    public void onDownloadFailed(int taskType, int taskId, String eventOid, Exception exception, boolean isForceDownload) {
        broadcast("Error", eventOid, new Intent().putExtra(DownloadReceiver.EXTRA_EXCEPTION, exception));
        EventCache.getInstance().removeEventFromCache(eventOid);
    }
}
