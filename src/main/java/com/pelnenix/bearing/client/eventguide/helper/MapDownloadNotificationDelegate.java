/*
 * Turns progress callbacks from a long-running map download or unpack into two outputs. One is an
 * ongoing notification through the shared NotificationHelper. The other is a local broadcast
 * carrying the map's oid, a title and a 0–1 progress value. The mode given at construction chooses
 * between the downloading and the unpacking text. After an error or completion the helper
 * reference is set to null, so every later callback returns at once.
 */
package com.pelnenix.bearing.client.eventguide.helper;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.model.Map;
import com.pelnenix.net.ILongRunningProcessDelegate;

public class MapDownloadNotificationDelegate implements ILongRunningProcessDelegate {
    private static final String TAG = MapDownloadNotificationDelegate.class.getSimpleName();
    String   _mapName;
    String   oid;
    int _numberDownloading;
    int _downloadsTotal;
    DownloadInflate _mode;
    NotificationHelper _helper;
    
    public enum DownloadInflate {
        DOWNLOAD,
        INFLATE
    };
    
    public MapDownloadNotificationDelegate( Map map, int downloadsTotal, int numberDownloading, DownloadInflate mode, NotificationHelper helper) {
        _mapName = map.getName();
        oid = map.getOid();
        _downloadsTotal = downloadsTotal;
        _numberDownloading = numberDownloading;
        _mode = mode;
        _helper = helper;
    }
    
    protected String makeNotificationText() {
        return getModeString();
    }

    protected String getModeString() {
        return _mode == DownloadInflate.DOWNLOAD ? 
                ApplicationDelegate.getContext().getString(R.string.downloading_x, _mapName) :
                ApplicationDelegate.getContext().getString(R.string.unpacking_x, _mapName);
    }

    @Override
    public void processDidUpdateToPercentComplete(int percent) {
        if (_helper == null) {
            return;
        }
        // The notification uses a fixed total of 100 and takes percent as it is, while the
        // broadcast scales it, so 45 becomes 0.45f.
        _helper.showMapNotification(percent, 100, makeNotificationText());
        broadcastProgress(getModeString(), percent/100f);
    }

    @Override
    public void processDidError(String output, Exception exception) {
        if (_helper == null) {
            return;
        }
        // On error the bar is shown full and the text changes to the error message for this map
        // name.
        _helper.showMapNotification(100, 100, R.string.error_processing_x, _mapName);
        _helper = null;
    }

    @Override
    public void processDidComplete(Object parameters) {
        if (_helper == null) {
            return;
        }
        _helper.showMapNotification(100, 100, makeNotificationText());
        _helper = null;
    }

    /**
     * Starts at 0 and holds the raw progress of the previous call, not the value that was
     * broadcast.
     */
    private float lastPercent;

    public void broadcastProgress(String action, float progress) {
        Intent localBroadcast;

        localBroadcast = new Intent("com.pelnenix.MAP_PROGRESS");
        // The value is compared only with the previous call. Sending 0.4 and then 0.3 broadcasts
        // 0.4 both times, but lastPercent becomes 0.3, so a later 0.2 is sent as 0.3.
        localBroadcast.putExtra("progress", Math.max(lastPercent, progress));
        localBroadcast.putExtra("title", action);
        localBroadcast.putExtra("oid", oid);

        LocalBroadcastManager.getInstance(ApplicationDelegate.getContext()).sendBroadcast(localBroadcast);
        lastPercent = progress;
    }
}
