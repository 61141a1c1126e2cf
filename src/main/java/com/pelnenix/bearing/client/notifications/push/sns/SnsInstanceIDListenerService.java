/*
 * When the instance ID token is refreshed, builds a PushNotificationManager over an SNS push
 * provider bound to the application context and an event subscription, then passes it the refresh.
 */
package com.pelnenix.bearing.client.notifications.push.sns;

import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.notifications.push.EventPushSubscription;
import com.pelnenix.bearing.client.notifications.push.PushNotificationManager;
import com.google.android.gms.iid.InstanceIDListenerService;

public class SnsInstanceIDListenerService extends InstanceIDListenerService
{
   @Override
   public void onTokenRefresh()
   {
      PushNotificationManager pushManager = new PushNotificationManager(new SnsPushProvider(ApplicationDelegate.getContext()),new EventPushSubscription());
      pushManager.onTokenRefreshed();
   }
}
