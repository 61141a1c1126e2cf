/*
 * Picks an activity's orientation from the device type: unspecified on tablets, leaving it to the
 * system, and portrait on phones.
 */
package com.pelnenix.bearing.client.eventguide.controller;

import android.app.Activity;
import android.content.pm.ActivityInfo;

import com.pelnenix.bearing.client.ApplicationDelegate;

/**
 * Phones keep screens in portrait; tablets turn freely.
 */
public class ScreenLocker {
    /**
     * The request applies only to the activity passed in.
     */
    public static void updateLockState(Activity activity) {
        activity.setRequestedOrientation(ApplicationDelegate.isTablet()
                ? ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED : ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    }
}
