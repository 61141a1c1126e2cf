/*
 * A single shared instance that gives the User-Agent text and the device id the app sends to its
 * servers.
 */
package com.pelnenix.bearing.client.global.helper;

import android.os.Build;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.ApplicationDelegate;

/**
 * How the app identifies itself and the device to the servers.
 */
public class WebServiceClientHelper {
    private static final WebServiceClientHelper instance = new WebServiceClientHelper();

    public static WebServiceClientHelper getInstance() {
        return instance;
    }

    /**
     * e.g. "Bearing/3.2.0 (Android 15; Pixel)".
     */
    public String userAgent() {
        // Built on each call from the app's display name and release strings and the device's OS
        // release and model.
        return ApplicationDelegate.getContext().getString(R.string.app_display_name) + "/"
                + ApplicationDelegate.getContext().getString(R.string.cc_release_version)
                + " (Android " + Build.VERSION.RELEASE + "; " + Build.MODEL + ")";
    }

    public String getDeviceUdid() {
        // The installation id generated in preferences, which stays the same across calls.
        return PreferencesHelper.getDeviceId();
    }
}
