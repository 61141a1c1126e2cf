package com.pelnenix.bearing.client.notifications.push;

/**
 * The service that delivers pushes to this device: registering gets the token the servers send
 * to, and the app listens for pushes while the user has push on.
 */
public interface PushProvider {
    boolean isRegistered();

    /**
     * The callback hears either the token or why there is none.
     */
    void register(PushTokenCallback callback);

    /**
     * Pushes are received only between startListening and stopListening.
     */
    void startListening();

    void stopListening();

    boolean isPushEnabled();
}
