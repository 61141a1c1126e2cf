package com.pelnenix.bearing.client.eventguide.sync;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.os.Messenger;

import com.pelnenix.bearing.client.account.AuthenticationHelper;
import com.pelnenix.bearing.client.eventguide.sync.downsync.AttendeeSync;
import com.pelnenix.bearing.client.eventguide.sync.downsync.ContactSync;
import com.pelnenix.bearing.client.eventguide.sync.downsync.DatabaseSync;
import com.pelnenix.bearing.client.eventguide.sync.downsync.ISyncTask;
import com.pelnenix.bearing.client.eventguide.sync.downsync.SyncTaskHelper;
import com.pelnenix.bearing.client.eventguide.sync.eventsync.EventSync;
import com.pelnenix.bearing.client.eventguide.sync.usersync.UserAggregateSync;
import com.pelnenix.util.CCLogger;

import java.util.LinkedList;
import java.util.Queue;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Runs the selected event's sync tasks one after another on a thread of its own: each task starts
 * when the one before it has reported SyncTaskHelper.DONE.
 */
public class SyncRunner implements Handler.Callback {
    private static final String TAG = SyncRunner.class.getSimpleName();

    /**
     * Filled before the thread starts and polled only on that thread, so it needs no lock.
     */
    private final Queue<ISyncTask> tasks = new LinkedList<>();
    private final HandlerThread thread = new HandlerThread(TAG);
    private Messenger replyTo;

    /**
     * Syncs the selected event; the user's own content and contacts only when signed in.
     */
    public static void syncSelectedEvent() {
        // Every task shares one flag, so interrupting one stops the rest at their next check.
        AtomicBoolean interrupt = new AtomicBoolean();
        SyncRunner runner = new SyncRunner();
        runner.tasks.add(new EventSync(interrupt));
        runner.tasks.add(new DatabaseSync(null, interrupt));
        runner.tasks.add(new AttendeeSync(interrupt));
        if (AuthenticationHelper.isAuthenticated()) {
            runner.tasks.add(new UserAggregateSync(interrupt));
            runner.tasks.add(new ContactSync(null, interrupt));
        }
        runner.thread.start();
        // getLooper() waits until the new thread's looper is ready.
        Handler handler = new Handler(runner.thread.getLooper(), runner);
        // Tasks reply to this same handler, so each DONE comes back here and starts the next task.
        runner.replyTo = new Messenger(handler);
        // The first task starts as if one before it had finished.
        handler.sendEmptyMessage(SyncTaskHelper.DONE);
    }

    @Override
    public boolean handleMessage(Message message) {
        if (message.what != SyncTaskHelper.DONE) {
            return false;
        }
        // An empty queue means all tasks are done; quitting ends the thread.
        ISyncTask task = tasks.poll();
        if (task == null) {
            thread.quit();
            return true;
        }
        try {
            // The task runs on this thread and must send DONE, or the queue stops here and the
            // thread stays alive.
            task.sync(replyTo);
        } catch (InterruptedException e) {
            CCLogger.warn(TAG, "handleMessage", "sync interrupted: " + task);
            // The tasks still queued never run.
            thread.quit();
        }
        return true;
    }
}
