/*
 * Registers the app's two notification channels, one at high importance and one at default
 * importance, with the system notification manager. Titles come from string resources through the
 * application context, while the channel ids are fixed strings.
 */
package com.pelnenix.bearing.client.notifications;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.ApplicationDelegate;

import java.util.ArrayList;
import java.util.List;

public class NotificationChannelHelper {

    public void createNotificationChannel() {

        // NotificationChannel exists only from API 26, so older devices skip channel setup and
        // post without channels.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            Context context = ApplicationDelegate.getContext();

            CharSequence highPriorityTitle = context.getString(R.string.notification_category_high_priority);
            CharSequence otherNotificationsTitle = context.getString(R.string.notification_category_other_notifications);

            NotificationChannel channelHighPriority = new NotificationChannel("com.pelnenix.HighPriority", highPriorityTitle, NotificationManager.IMPORTANCE_HIGH);
            NotificationChannel channelOtherNotifications = new NotificationChannel("com.pelnenix.OtherNotifications", otherNotificationsTitle, NotificationManager.IMPORTANCE_DEFAULT);

            NotificationManager notificationManager = context.getSystemService(NotificationManager.class);
            // If the system returns no NotificationManager, no channel is created and no error is
            // raised.
            if (notificationManager != null) {
                // Create the channels
                List<NotificationChannel> channelsList = new ArrayList<>();
                channelsList.add(channelHighPriority);
                channelsList.add(channelOtherNotifications);

                // Android treats an id that already exists as that same channel, so repeated calls
                // do not add duplicates.
                notificationManager.createNotificationChannels(channelsList);
            }
        }
    }
}
