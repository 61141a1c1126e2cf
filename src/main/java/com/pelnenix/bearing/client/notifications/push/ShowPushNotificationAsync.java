/*
 * Posts a system notification for one push bundle on a background thread. It looks up the push's
 * event by event_oid and builds the notification through NotificationHelper with the push's
 * message. Tapping the notification sends a broadcast that carries the whole bundle to
 * PushNotificationSelectedReceiver.
 */
package com.pelnenix.bearing.client.notifications.push;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;

import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.eventguide.helper.NotificationHelper;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.model.SyncObject;

/**
 * Shows a push as a notification titled with its event; tapping it hands the push to
 * PushNotificationSelectedReceiver.
 */
class ShowPushNotificationAsync extends AsyncTask<Bundle, Void, Void> {

    @Override
    protected Void doInBackground(Bundle... pushes) {
        // Only the first bundle is used, and execute must be given at least one.
        Bundle push = pushes[0];
        Context context = ApplicationDelegate.getContext();
        // If no stored event matches the oid, the event is null and is passed on as it is.
        Event event = SyncObject.findFirstByOid(Event.class, push.getString("event_oid"));
        // A push with no message shows empty text.
        String message = push.getString("message", "");
        // The time, cut down to an int, serves as both the notification id and the request code,
        // so pushes posted in different milliseconds get separate notifications and pending
        // intents.
        int id = (int) System.currentTimeMillis();

        NotificationCompat.Builder builder = NotificationHelper.buildNotification(event, context);
        builder.setContentText(message).setAutoCancel(true);
        NotificationHelper.buildBigNotification(event, builder, message, null);
        Intent selected = new Intent(context, PushNotificationSelectedReceiver.class).putExtra("extraPushNotification", push);
        // FLAG_UPDATE_CURRENT replaces the extras of a pending intent that has the same request
        // code, so the newest bundle is the one delivered.
        builder.setContentIntent(PendingIntent.getBroadcast(context, id, selected, PendingIntent.FLAG_UPDATE_CURRENT));
        NotificationManagerCompat.from(context).notify(id, builder.build());
        return null;
    }
}
