package com.pelnenix.bearing.client.eventguide.reminders;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;

import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.eventguide.helper.NotificationHelper;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.model.Reminder;
import com.pelnenix.bearing.client.model.Session;
import com.pelnenix.bearing.client.model.SyncObject;
import com.pelnenix.bearing.client.navigation.access.IntentBuilder;

import java.util.Date;
import java.util.concurrent.TimeUnit;

/**
 * The alarm of a session's reminder, set for the session's start less the reminder's minutes: it
 * shows the reminder's notification, and the notification's tap selects the session's event and
 * opens the session's detail.
 */
public class ReminderReceiver extends BroadcastReceiver {
    /**
     * The alarm's own intent has no action, so this action is what marks the copy a notification
     * tap sends back.
     */
    private static final String ACTION_OPEN = "com.pelnenix.openReminder";

    /**
     * The alarm's intent for a session; its detail URL tells one session's alarm from another's.
     */
    private static Intent alarm(String sessionOid) {
        // Alarms all use request code 0, and PendingIntents that differ only in extras are the
        // same one; the per-session data URI keeps each session's alarm apart.
        return new Intent(ApplicationDelegate.getContext(), ReminderReceiver.class)
                .setData(Uri.parse("nx://detail?tableName=activities&oid=" + Uri.encode(sessionOid)));
    }

    private static AlarmManager alarmManager() {
        return (AlarmManager) ApplicationDelegate.getContext().getSystemService(Context.ALARM_SERVICE);
    }

    /**
     * Sets the session's alarm for its reminder, in place of any it had; a session without a start
     * gets none.
     */
    public static void schedule(Session session, Reminder reminder) {
        Date start = session.getStartDatetime();
        if (start == null) {
            return;
        }
        Intent intent = alarm(session.getOid()).putExtra("eventOid", Event.getSelectedEventOid()).putExtra("name", session.getName());
        // The alarm rings minutesBefore ahead of the start: with 15 minutes it rings 900000 ms
        // early. FLAG_UPDATE_CURRENT puts in the newest extras, and set() with an equal
        // PendingIntent replaces the earlier alarm.
        alarmManager().set(AlarmManager.RTC_WAKEUP, start.getTime() - TimeUnit.MINUTES.toMillis(reminder.getMinutesBefore()),
                PendingIntent.getBroadcast(ApplicationDelegate.getContext(), 0, intent, PendingIntent.FLAG_UPDATE_CURRENT));
    }

    public static void cancel(String sessionOid) {
        // An intent with the same component and data finds the session's PendingIntent; its extras
        // don't matter to the match.
        alarmManager().cancel(PendingIntent.getBroadcast(ApplicationDelegate.getContext(), 0, alarm(sessionOid), PendingIntent.FLAG_UPDATE_CURRENT));
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (ACTION_OPEN.equals(intent.getAction())) {
            // The event is selected before the detail opens, so the detail is read from the
            // reminder's event.
            Event.setSelectedEvent(intent.getStringExtra("eventOid"));
            context.startActivity(new IntentBuilder().buildBaseActivityIntentFromNxUrl(context, intent.getDataString())
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
            return;
        }
        Event event = SyncObject.findFirstByOid(Event.class, intent.getStringExtra("eventOid"));
        // The tap intent is a copy of the alarm's with ACTION_OPEN, so it keeps the data and
        // eventOid yet is a PendingIntent of its own.
        NotificationCompat.Builder builder = NotificationHelper.buildNotification(event, context)
                .setContentText(intent.getStringExtra("name"))
                .setAutoCancel(true)
                .setContentIntent(PendingIntent.getBroadcast(context, 0, new Intent(intent).setAction(ACTION_OPEN), PendingIntent.FLAG_UPDATE_CURRENT));
        // The id comes from the session's URL, so a session shows one notification and a later
        // alarm of it replaces the first.
        NotificationManagerCompat.from(context).notify(intent.getDataString().hashCode(), builder.build());
    }
}
