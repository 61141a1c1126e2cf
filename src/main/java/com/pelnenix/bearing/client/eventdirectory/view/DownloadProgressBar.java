/*
 * Listens to the "event" download broadcasts only while attached to a window: it registers in
 * onAttachedToWindow and unregisters in onDetachedFromWindow. It moves its progress when a
 * broadcast's event JSON matches the oid given by setOid.
 */
package com.pelnenix.bearing.client.eventdirectory.view;

import android.content.Context;
import android.support.v4.content.LocalBroadcastManager;
import android.util.AttributeSet;
import android.widget.ProgressBar;

import com.pelnenix.bearing.client.eventdirectory.event.download.DownloadReceiver;

import org.json.JSONObject;

/**
 * A progress bar showing how far one event's download has come, from the download broadcasts
 * while it is on screen.
 */
public class DownloadProgressBar extends ProgressBar implements DownloadReceiver.DownloadReceiverDelegate {
    private String oid;
    private final DownloadReceiver receiver = new DownloadReceiver(this, "event");

    public DownloadProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOid(String oid) {
        this.oid = oid;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        LocalBroadcastManager.getInstance(getContext()).registerReceiver(receiver, receiver.getIntentFilter());
    }

    @Override
    protected void onDetachedFromWindow() {
        LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(receiver);
        super.onDetachedFromWindow();
    }

    private boolean isForThisEvent(JSONObject eventJson) {
        // A broadcast without JSON is ignored, and optString gives "" for a missing oid. Until
        // setOid is called, oid is null, so no broadcast matches.
        return eventJson != null && eventJson.optString("oid").equals(oid);
    }

    @Override
    public void onDownloadStart(JSONObject eventJson) {
        if (isForThisEvent(eventJson)) {
            setProgress(0);
        }
    }

    @Override
    public void onDownloadComplete(JSONObject eventJson) {
        if (isForThisEvent(eventJson)) {
            // Completion fills the bar to its max, whatever that is, while updates pass the raw
            // progress value. A max of 100 therefore lines up with the task's 0 to 100 scale.
            setProgress(getMax());
        }
    }

    @Override
    public void onDownloadError(Exception exception) {
    }

    @Override
    public void onDownloadUpdate(JSONObject eventJson, int totalDownloaded) {
        if (isForThisEvent(eventJson)) {
            setProgress(totalDownloaded);
        }
    }
}
