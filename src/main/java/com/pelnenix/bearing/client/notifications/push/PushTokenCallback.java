package com.pelnenix.bearing.client.notifications.push;

/**
 * Hears the push token a registration got, or why it got none.
 */
public interface PushTokenCallback {
    void onTokenReady(String token);

    /**
     * Called instead of onTokenReady when no token was got.
     */
    void onFailure(Exception exception);
}
