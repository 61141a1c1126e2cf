package com.pelnenix.bearing.client.eventguide.sync.downsync;

import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import com.pelnenix.util.CCLogger;

/**
 * Reports sync tasks' progress to whoever started them.
 */
public class SyncTaskHelper {
    /** Message.what of the message a task sends when it has finished; obj is the task. */
    public static final int DONE = 1;

    public static void sendDoneMessage(ISyncTask task, Messenger replyTo) {
        // A caller that doesn't wait for DONE passes no messenger, and nothing is sent.
        if (replyTo == null) {
            return;
        }
        try {
            replyTo.send(Message.obtain(null, DONE, task));
        } catch (RemoteException e) {
            CCLogger.warn("SyncTaskHelper", "sendDoneMessage", "the receiver is gone: " + e.getMessage());
        }
    }
}
