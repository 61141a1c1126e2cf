/*
 * Spots a push that should have arrived but didn't, and recovers by rebuilding the push
 * registration. The check compares an event notification's message with the last push saved for
 * the selected event. When they differ and the notification is older than a threshold in minutes
 * read from resources, the instance ID is deleted and the registrationComplete flag cleared. Push
 * is then enabled again through NotificationSyncHelper, and the notification is stored as the last
 * push.
 */
package com.pelnenix.bearing.client.notifications.push;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.preference.PreferenceManager;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.global.helper.PreferencesHelper;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.model.EventNotification;
import com.pelnenix.bearing.client.notifications.NotificationSyncHelper;
import com.pelnenix.util.CCLogger;
import com.google.android.gms.iid.InstanceID;

import java.io.IOException;

public class PushNotificationRecoveryManager {
    private static final String TAG = PushNotificationRecoveryManager.class.getSimpleName();


    /**
     * Resets the push registration when the push for the given notification was missed.
     *
     * @return true if a recovery action was taken, false otherwise
     */
    public boolean checkForMissingPushNotifications(EventNotification eventNotification) {

        // With push off there is nothing to recover, and a null notification is treated the same
        // way.
        if(!NotificationSyncHelper.isPushEnabled() || eventNotification == null) {
            return false;
        }

        logCheck(eventNotification);

        Context appContext = ApplicationDelegate.getContext();
        Resources resources = appContext.getResources();
        int thresholdInMinutes = resources.getInteger(R.integer.missing_push_notification_threshold_in_minutes);

        boolean missedPushNotification = !pushNotificationReceived(eventNotification);
        // Strictly greater: with a threshold of 10, a notification 10 minutes old is still waited
        // on, and one 11 minutes old counts as missed.
        boolean isNotificationPastThreshold = eventNotification.getElapsedTimeInMinutesSinceCreation() > thresholdInMinutes;
        boolean isRecoveryActionRequired = missedPushNotification && isNotificationPastThreshold;

        if (isRecoveryActionRequired) {
            resetPushRegistration(appContext);
            // Storing this notification as the last push makes the next check on it match, so one
            // missed push leads to one reset rather than a reset on every check.
            saveLastPushNotification(eventNotification);
            return true;
        }

        return false;
    }

    public void resetPushRegistration(Context context) {

        if (context == null) {
            CCLogger.error("Error resetting push registration. Null context");
            return;
        }

        // Unregister with GCM

        deleteInstance(context, false);

        // The old instance ID is deleted synchronously just above, so the flag is cleared and
        // registration restarts only after the deletion has finished or failed.
        resetRegisteredFlag(context);

        // Register for push again
        NotificationSyncHelper.enablePushNotifications(true);

        logRecovery();
    }

    private void resetRegisteredFlag(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

        prefs.edit()
            .putBoolean("registrationComplete", false)
            .apply();
    }

    /**
     * With runAsync, the deletion, which does blocking network I/O, goes to AsyncTask's serial
     * executor and this returns at once; otherwise it runs on the caller's thread.
     */
    public void deleteInstance(final Context context, boolean runAsync) {
        if (runAsync) {
            AsyncTask.execute(new Runnable() {
                @Override
                public void run() {
                    deleteInstance(context);
                }
            });

        } else {
            deleteInstance(context);
        }
    }

    private void deleteInstance(Context context) {
        InstanceID instanceID = InstanceID.getInstance(context);
        try {
            instanceID.deleteInstanceID();

        } catch (IOException e) {
            // A failed deletion is only logged, and resetPushRegistration still goes on to
            // register again.
            CCLogger.error("Error trying to deleteInstance");
        }
    }

    private void saveLastPushNotification(EventNotification eventNotification) {
        String eventOid = Event.getSelectedEventOid();
        PushNotification lastPushNotification = new PushNotification(eventNotification);
        PreferencesHelper.setLastPushNotification(eventOid, lastPushNotification);
    }

    private boolean pushNotificationReceived(EventNotification eventNotification) {
        // Both this lookup and saveLastPushNotification key on the selected event, not on an oid
        // taken from the notification.
        String eventOid = Event.getSelectedEventOid();
        PushNotification lastPushNotification = PreferencesHelper.getLastPushNotification(eventOid);
        
        if (lastPushNotification == null || eventNotification == null) {
            return false;
        }

        String eventMessage = eventNotification.getEventMessage();
        String pushMessage = lastPushNotification.getMessage();

        // Matching is by exact message text, so two notifications with the same text count as one
        // received push.
        return eventMessage.equals(pushMessage);
    }

    private void logCheck(EventNotification eventNotification) {
    }

    private void logRecovery() {
        // Currently logging all push recoveries
        CCLogger.error(TAG, "logRecovery", "Reset push pegistration requested", new Exception(TAG));
    }
}
