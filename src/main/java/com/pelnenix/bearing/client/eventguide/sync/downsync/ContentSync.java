package com.pelnenix.bearing.client.eventguide.sync.downsync;

import android.os.Messenger;

import com.pelnenix.bearing.client.global.service.HubError;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.net.httpclient.CompassHttpClient;
import com.pelnenix.bearing.net.httpclient.CompassHttpResult;
import com.pelnenix.util.CCLogger;

import org.json.JSONObject;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * A sync task that brings server content of the selected event into its database. It blocks, so
 * it runs off the main thread.
 */
public abstract class ContentSync implements ISyncTask {
    /**
     * The event setting holding when the event's whole content was last downloaded.
     */
    public static final String BIG_SYNC_SETTING = "lastBigSync";

    private final AtomicBoolean interrupt;
    /** Why the last fetch failed, or null. */
    protected HubError error;

    protected ContentSync(AtomicBoolean interrupt) {
        // Without a shared flag the task has its own, and interrupt() stops only it.
        this.interrupt = interrupt != null ? interrupt : new AtomicBoolean();
    }

    @Override
    public void interrupt() {
        // Every task sharing this flag stops at its next check.
        interrupt.set(true);
    }

    protected void checkInterrupt() throws InterruptedException {
        if (interrupt.get()) {
            throw new InterruptedException();
        }
    }

    @Override
    public void sync() throws InterruptedException {
        // With no messenger, DONE is not sent.
        sync(null);
    }

    /**
     * Syncs the selected event, if any, then sends DONE; an interrupt stops it without DONE.
     */
    @Override
    public void sync(Messenger replyResults) throws InterruptedException {
        // An interrupt that came before the task began skips the whole task.
        checkInterrupt();
        Event event = Event.getSelectedEvent();
        if (event != null) {
            syncEvent(event);
        }
        // DONE is sent even with no selected event, so a runner waiting on it goes on.
        SyncTaskHelper.sendDoneMessage(this, replyResults);
    }

    protected abstract void syncEvent(Event event) throws InterruptedException;

    /**
     * The JSON object at the url, or null (with error set) when it can't be had.
     */
    protected JSONObject fetch(String url) {
        CompassHttpResult result = CompassHttpClient.getInstance().synchronousGet(url);
        // A reply that isn't a JSON object, such as an array, counts as a failure.
        if (result.getError() != null || !(result.getResult().getObject() instanceof JSONObject)) {
            error = result.getError() != null ? result.getError() : new HubError(HubError.HubErrorCode.GENERIC_EXCEPTION, "not a JSON object: " + url);
            CCLogger.warn(getClass().getSimpleName(), "fetch", error.toString());
            return null;
        }
        // Cleared on success, so a later report doesn't show an older failure.
        error = null;
        return (JSONObject) result.getResult().getObject();
    }
}
