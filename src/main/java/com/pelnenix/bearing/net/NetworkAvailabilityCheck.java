package com.pelnenix.bearing.net;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.pelnenix.bearing.client.ApplicationDelegate;

/**
 * Asks the connectivity service whether the device can reach the network.
 */
public class NetworkAvailabilityCheck {

    private static NetworkInfo getActiveNetworkInfo() {
        ConnectivityManager manager = (ConnectivityManager) ApplicationDelegate.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing connectivity service counts as no network.
        return manager != null ? manager.getActiveNetworkInfo() : null;
    }

    /**
     * True when a network is available, even if its connection is still being made.
     */
    public static boolean isNetworkAvailable() {
        NetworkInfo info = getActiveNetworkInfo();
        // A network that is still connecting counts, so data may not flow yet; isOnline is the
        // stricter check.
        return info != null && info.isConnectedOrConnecting();
    }

    /**
     * True only when a network is connected and can carry data.
     */
    public static boolean isOnline() {
        NetworkInfo info = getActiveNetworkInfo();
        // No active network gives false here and in isNetworkAvailable.
        return info != null && info.isConnected();
    }
}
