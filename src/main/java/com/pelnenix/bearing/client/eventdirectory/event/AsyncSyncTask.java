/*
 * Runs the wrapped task's sync off the main thread and keeps the task so subclasses can reach it
 * when they handle the end.
 */
package com.pelnenix.bearing.client.eventdirectory.event;

import android.os.AsyncTask;

import com.pelnenix.bearing.client.eventguide.sync.downsync.ISyncTask;
import com.pelnenix.util.CCLogger;

/**
 * Runs a sync task in the background; subclasses handle its end in onPostExecute.
 */
public class AsyncSyncTask extends AsyncTask<Void, Void, Void> {
    private final ISyncTask syncTask;

    public AsyncSyncTask(ISyncTask syncTask) {
        this.syncTask = syncTask;
    }

    public ISyncTask getSyncTask() {
        return syncTask;
    }

    @Override
    protected Void doInBackground(Void... params) {
        try {
            syncTask.sync();
        } catch (InterruptedException e) {
            CCLogger.warn("AsyncSyncTask", "doInBackground", "sync interrupted: " + syncTask);
        }
        return null;
    }
}
