package com.pelnenix.bearing.client.eventdirectory.controller;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;
import android.support.v4.app.NotificationManagerCompat;
import android.support.v7.app.AlertDialog;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.global.helper.PreferencesHelper;
import com.pelnenix.bearing.client.notifications.NotificationSyncHelper;

/**
 * Turns push on at the first check when the app may show notifications, and checks, once per
 * install, that it may, so the event's pushes reach the user; when it may not, offers the app's
 * notification settings. The callback runs after the check, whatever the answer.
 */
public class PushCheckerDialog {
    private static final String ASKED = "askedToEnableNotifications";

    private final Activity activity;
    private Runnable callback;

    public PushCheckerDialog(Activity activity) {
        this.activity = activity;
    }

    public void setCallback(Runnable callback) {
        this.callback = callback;
    }

    public void checkForPush() {
        // The push setting is decided only while push is not yet registered. It follows whether
        // the app may notify at that moment.
        if (!NotificationSyncHelper.hasRegisteredForPush()) {
            // Push is on from the first check when the app may notify.
            NotificationSyncHelper.enablePushNotifications(NotificationManagerCompat.from(activity).areNotificationsEnabled());
        }
        // The callback runs at once when notifications are allowed or the question has been asked
        // before.
        if (NotificationManagerCompat.from(activity).areNotificationsEnabled() || PreferencesHelper.getBooleanPreferenceForEvent("", ASKED)) {
            finished();
            return;
        }
        // The flag is set before the dialog shows, so it is never asked again, even if the user
        // leaves the dialog without answering.
        PreferencesHelper.setBooleanPreferenceForEvent("", ASKED, true);
        new AlertDialog.Builder(activity)
                .setTitle(R.string.push_check_title)
                .setMessage(R.string.push_check_message)
                .setPositiveButton(R.string.push_check_settings, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Opens the app's page in the system settings. The dialog still closes, so
                        // the dismiss listener runs the callback.
                        activity.startActivity(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", activity.getPackageName(), null)));
                    }
                })
                .setNegativeButton(R.string.access_not_now, null)
                .setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        // Dismissal follows either button and Back, so each shown dialog runs the
                        // callback once.
                        finished();
                    }
                })
                .show();
    }

    private void finished() {
        if (callback != null) {
            callback.run();
        }
    }
}
