package com.pelnenix.bearing.client.eventguide.sync.downsync;

import android.os.Messenger;

/**
 * A piece of sync work. It blocks until done, then sends DONE to the messenger, if given;
 * interrupt() makes it stop at its next check.
 */
public interface ISyncTask {
    void interrupt();

    /**
     * The same work, with no one told when it is done.
     */
    void sync() throws InterruptedException;

    void sync(Messenger replyResults) throws InterruptedException;
}
