/*
 * Builds the four action names for one download type and matches each received intent against
 * them. The event JSON extra is turned into a JSONObject and passed, together with the progress
 * count or the exception, to the matching delegate method. Register the receiver with the filter
 * from getIntentFilter so it only sees its own type's actions.
 */
package com.pelnenix.bearing.client.eventdirectory.event.download;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.pelnenix.util.CCLogger;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Receives the local broadcasts EventDownloadService sends for downloads of one type ("event"):
 * com.pelnenix.&lt;type&gt;.DownloadStart, DownloadUpdate, DownloadComplete and DownloadError, and
 * hands them to its delegate.
 */
public class DownloadReceiver extends BroadcastReceiver {
    static final String EXTRA_EVENT_OID = "EventDownloadService.Extra.EventOid";
    static final String EXTRA_EVENT_JSON = "EventDownloadService.Extra.EventJSON";
    static final String EXTRA_PROGRESS = "EventDownloadService.Extra.Progress";
    static final String EXTRA_EXCEPTION = "EventDownloadService.Extra.Exception";

    public interface DownloadReceiverDelegate {
        void onDownloadStart(JSONObject eventJson);

        void onDownloadComplete(JSONObject eventJson);

        void onDownloadError(Exception exception);

        void onDownloadUpdate(JSONObject eventJson, int totalDownloaded);
    }

    private final DownloadReceiverDelegate delegate;
    private final String type;

    public DownloadReceiver(DownloadReceiverDelegate delegate, String type) {
        this.delegate = delegate;
        this.type = type;
    }

    static String getAction(String type, String kind) {
        // For type "event" and kind "Start" this gives com.pelnenix.event.DownloadStart.
        return "com.pelnenix." + type + ".Download" + kind;
    }

    public static String getCompleteAction(String type) {
        return getAction(type, "Complete");
    }

    public IntentFilter getIntentFilter() {
        IntentFilter filter = new IntentFilter();
        for (String kind : new String[]{"Start", "Update", "Complete", "Error"}) {
            filter.addAction(getAction(type, kind));
        }
        return filter;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        JSONObject eventJson = null;
        try {
            String json = intent.getStringExtra(EXTRA_EVENT_JSON);
            eventJson = json != null ? new JSONObject(json) : null;
        } catch (JSONException e) {
            CCLogger.error(DownloadReceiver.class.getSimpleName(), "onReceive", "unreadable event", e);
        }
        String action = intent.getAction();
        if (getAction(type, "Start").equals(action)) {
            delegate.onDownloadStart(eventJson);
        } else if (getAction(type, "Update").equals(action)) {
            // A missing progress extra reads as 0.
            delegate.onDownloadUpdate(eventJson, intent.getIntExtra(EXTRA_PROGRESS, 0));
        } else if (getCompleteAction(type).equals(action)) {
            delegate.onDownloadComplete(eventJson);
        } else {
            delegate.onDownloadError((Exception) intent.getSerializableExtra(EXTRA_EXCEPTION));
        }
    }
}
