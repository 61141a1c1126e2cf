package com.pelnenix.util;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import com.pelnenix.bearing.R;

import java.util.Map;

/**
 * Records exceptions that are handled but worth knowing about, and reports the build version.
 * There is no crash service: silent exceptions go to the log under the "ErrorTracker" tag.
 */
public class ErrorTracker {
    private static final String TAG = "ErrorTracker";

    /**
     * Logs at warning level with the properties map as the message; a null map prints as "null".
     */
    public static void logSilentException(Exception exception, Map<String, Object> properties) {
        Log.w(TAG, String.valueOf(properties), exception);
    }

    /**
     * The build version is the manifest's "com.pelnenix.buildVersion" meta-data, or "unknown".
     */
    public static String loadBuildVersionFromBundle(Context context) {
        try {
            ApplicationInfo info = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            Bundle metaData = info.metaData;
            // metaData is null when the manifest declares no meta-data at all; a missing or
            // non-string key reads as null.
            if (metaData != null && metaData.getString("com.pelnenix.buildVersion") != null) {
                return metaData.getString("com.pelnenix.buildVersion");
            }
        } catch (PackageManager.NameNotFoundException e) {
            // A lookup failure is logged and falls through to "unknown".
            Log.w(TAG, "loadBuildVersionFromBundle", e);
        }
        return "unknown";
    }

    /**
     * Returned unshown, so the caller calls show(); the text fills build_version_toast with the
     * release version, then the build version.
     */
    public static Toast getBuildVersionToast(Activity activity) {
        String text = activity.getString(R.string.build_version_toast,
                activity.getString(R.string.cc_release_version), loadBuildVersionFromBundle(activity));
        return Toast.makeText(activity, text, Toast.LENGTH_LONG);
    }
}
