/*
 * Ties a push provider to the app's event subscriptions. Enabling either resumes listening on a
 * provider that is already registered or asks it for a token, with this object as the callback.
 * onTokenReady then saves the token, subscribes all events when needed and starts listening while
 * push is on. Incoming pushes are saved as their event's last push and shown on the thread pool
 * only when push is on and the event is subscribed.
 */
package com.pelnenix.bearing.client.notifications.push;

import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;

import com.pelnenix.bearing.client.global.helper.PreferencesHelper;
import com.pelnenix.util.CCLogger;

import java.util.Date;

public class PushNotificationManager implements PushTokenCallback
{
    private static final String TAG = PushNotificationManager.class.getSimpleName();

    private PushProvider pushProvider;
    private EventPushSubscription eventPushSubscription;

    public PushNotificationManager(PushProvider pushProvider, EventPushSubscription eventPushSubscription)
    {
        this.pushProvider = pushProvider;
        this.eventPushSubscription = eventPushSubscription;
    }

    public void enablePushNotifications()
    {
        if (pushProvider.isRegistered())
        {
            pushProvider.startListening();
        }
        else
        {
            // Listening then starts from onTokenReady, and only if the provider reports push
            // enabled.
            pushProvider.register(this);
        }
    }

    public void disablePushNotifications()
    {
        pushProvider.stopListening();
    }

    public void onPushReceived(Bundle extras)
    {
        String eventOid = extras.getString("event_oid", "");

        if (pushProvider.isPushEnabled() && eventPushSubscription.hasEventSubscription(eventOid))
        {
            String message = extras.getString("message", "");
            Date now = new Date();

            // The saved push is what the recovery check later compares with event notifications to
            // spot a missed push.
            saveLastPush(eventOid, message, now);

            ShowPushNotificationAsync async = new ShowPushNotificationAsync();
            async.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, extras);
        }
    }

    private void saveLastPush(String eventOid, String message, Date now) {
        PreferencesHelper.setLastPushNotification(eventOid, new PushNotification(message, now));
    }

    public void onTokenRefreshed()
    {
        if (pushProvider.isPushEnabled())
        {
            // A refreshed token re-registers, then all subscriptions are dropped and made again so
            // the backend holds the new token.
            pushProvider.register(new PushTokenCallback()
            {
                @Override
                public void onTokenReady(String token)
                {
                    PreferencesHelper.setPushToken(token);
                    eventPushSubscription.unsubscribeAll();
                    eventPushSubscription.subscribeAll();
                }

                @Override
                public void onFailure(Exception exception)
                {
                    PushNotificationManager.this.onFailure(exception);
                }
            });
        }
    }

    @Override
    public void onTokenReady(String token)
    {
        String lastPushToken = PreferencesHelper.getPushToken();
        // An empty stored token counts as a change, so the first token ever received subscribes
        // all events.
        boolean tokenHasChanged = TextUtils.isEmpty(lastPushToken) || !lastPushToken.equals(token);
        PreferencesHelper.setPushToken(token);

        if (eventPushSubscription.isFirstOpen() || tokenHasChanged)
        {
            eventPushSubscription.subscribeAll();
        }

        if (pushProvider.isPushEnabled())
        {
            pushProvider.startListening();
        }
    }

    @Override
    public void onFailure(Exception exception)
    {
        CCLogger.error(TAG, "onFailure", "", exception);
    }
}
