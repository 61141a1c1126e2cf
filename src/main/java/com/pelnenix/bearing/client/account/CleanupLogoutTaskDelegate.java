package com.pelnenix.bearing.client.account;

/**
 * Told when signing out has finished cleaning up.
 */
public interface CleanupLogoutTaskDelegate {
    /**
     * Called on the main thread, after com.pelnenix.userUpdated has been sent.
     */
    void cleanupFinished();
}
