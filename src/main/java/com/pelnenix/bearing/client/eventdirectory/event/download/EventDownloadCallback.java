package com.pelnenix.bearing.client.eventdirectory.event.download;

import java.util.ArrayList;

/**
 * What a download task reports, on the thread it runs on. The task type is the request's (3: prepare
 * an event, 4: sync its whole database).
 */
public interface EventDownloadCallback {
    /**
     * Progress runs from 0 to 100. The service broadcasts 0 as "Start" and every other value as
     * "Update".
     */
    void onDownloadProgressUpdate(int taskType, int downloadProgress, String eventOid);

    /**
     * isForceDownload carries the request's user-initiated flag.
     */
    void onDownloadCompleted(int taskType, int taskId, String eventOid, ArrayList<String> fileList, boolean isForceDownload);

    void onDownloadFailed(int taskType, int taskId, String eventOid, Exception exception, boolean isForceDownload);
}
