/*
 * Shows, updates and cancels one ongoing map-preparation notification. It also has static helpers
 * that start and style other notifications on the same channel id. An instance holds its context
 * only weakly; once that context is collected, the show methods do nothing. The notification
 * manager always comes from the application context. All map notifications use id 1337, so each
 * call replaces the previous one and dismissMapNotification removes it.
 */
package com.pelnenix.bearing.client.eventguide.helper;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.model.Event;

import java.lang.ref.WeakReference;

public class NotificationHelper {
    /**
     * Because the reference is weak, a download that holds this helper does not keep the context
     * alive.
     */
    WeakReference<Context> contextRef;
    
    public NotificationHelper(Context context) {
        setContext(context);
    }
    
    protected Context getContext() {
        return contextRef == null? null : contextRef.get();
    }
    
    protected void setContext(Context context) {
        contextRef = new WeakReference<Context>(context);
    }
    
    private static NotificationManager getManager() {
        return (NotificationManager)ApplicationDelegate.getContext().getSystemService(Context.NOTIFICATION_SERVICE);
    }
    protected NotificationCompat.Builder getNotificationBuilder() {
        return new NotificationCompat.Builder(getContext(), "com.pelnenix.OtherNotifications")
                .setSmallIcon(R.drawable.ic_stat_notify_pelnenix);
    }
    
    public void showMapNotification(int progress, int total, String message) {
        if (getContext() == null) {
            return;
        }
        NotificationCompat.Builder builder = getNotificationBuilder();
        
        builder.setContentTitle(ApplicationDelegate.getContext().getString(R.string.preparing_maps));
        builder.setOngoing(true);
        builder.setContentIntent(PendingIntent.getActivity(getContext(), 0, new Intent(), 0));
        
        if (message != null) {
            builder.setContentText(message);
        }
        // Total comes before current, so total 100 and progress 45 draws the bar 45% full; false
        // keeps it a determinate bar.
        builder.setProgress(total, progress, false);
        getManager().notify(1337, builder.build());
    }
    
    public static void dismissMapNotification() {
            getManager().cancel(1337);
    }
    
    public void showMapNotification(int progress, int total, int stringId, Object... args) {
        if (getContext() == null) {
            return;
        }
        // Formats the resource string with args through the weakly held context, for example
        // error_processing_x with a map name.
        showMapNotification(progress, total, getContext().getString(stringId, args));
    }
    
    public static NotificationCompat.Builder buildNotification(Event event, Context context) {
        NotificationCompat.Builder buildNew = new NotificationCompat.Builder(context, "com.pelnenix.OtherNotifications")
                .setSmallIcon(R.drawable.ic_stat_notify_pelnenix);
        // Android reads the pattern as: wait 0 ms, then vibrate for 200 ms.
        long[] vibrate = { 0, 200 };
        buildNew.setVibrate(vibrate);

        if (event != null) {
            buildNew.setContentTitle(event.getName());
        }

        return buildNew;
    }

    public static void buildBigNotification(Event selectedEvent, NotificationCompat.Builder builder, String contentText, String summaryText){
        // Passing the builder binds the style to it, and setStyle attaches it, so build() shows
        // the big text with the summary line below it.
        NotificationCompat.BigTextStyle bigStyle = new NotificationCompat.BigTextStyle(builder);

        if (selectedEvent != null) {
            bigStyle.setBigContentTitle(selectedEvent.getName());
        }

        bigStyle.bigText(contentText);
        bigStyle.setSummaryText(summaryText);

        builder.setStyle(bigStyle);
    }
}
