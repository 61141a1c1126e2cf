/*
 * Builds a new PushNotificationManager for each incoming push message and hands it the message
 * bundle, after the superclass has handled the message.
 */
package com.pelnenix.bearing.client.notifications.push.sns;

import android.os.Bundle;

import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.notifications.push.EventPushSubscription;
import com.pelnenix.bearing.client.notifications.push.PushNotificationManager;
import com.google.android.gms.gcm.GcmListenerService;

public class SnsListenerService extends GcmListenerService {

   @Override
   public void onMessageReceived(String from, Bundle data)
   {
      super.onMessageReceived(from,data);
      // A new manager and provider are made for every message, so this service keeps no reference
      // between messages.
      PushNotificationManager pushManager = new PushNotificationManager(new SnsPushProvider(ApplicationDelegate.getContext()),new EventPushSubscription());
      pushManager.onPushReceived(data);
   }
}
