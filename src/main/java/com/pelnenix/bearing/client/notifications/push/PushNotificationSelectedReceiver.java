/*
 * Opens the content of a tapped push notification. The bundle under extraPushNotification is
 * turned into a Notification in the background, then onPostExecute logs analytics and picks a
 * destination. An http or https nxUrl goes to whatever activity IntentBuilder builds for it, any
 * other non-empty nxUrl selects the event and opens the base activity for that link, and no nxUrl
 * opens home on the notifications fragment. Notifications that fail to parse or lack an event oid
 * are dropped, and a link with no matching activity falls back to home.
 */
package com.pelnenix.bearing.client.notifications.push;

import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.webkit.URLUtil;

import com.pelnenix.bearing.analytics.AnalyticsEngine;
import com.pelnenix.bearing.client.NamedAsyncTask;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.model.Notification;
import com.pelnenix.bearing.client.model.OpenedEvent;
import com.pelnenix.bearing.client.model.SyncObject;
import com.pelnenix.bearing.client.navigation.access.IntentBuilder;
import com.pelnenix.bearing.client.navigation.access.NullIntentException;
import com.pelnenix.util.CCLogger;

import java.util.Date;

/** 
 * Receives the intent of a push notification that has been selected and opens its content.
 */
public class PushNotificationSelectedReceiver extends BroadcastReceiver
{
    private static final String TAG = PushNotificationSelectedReceiver.class.getSimpleName();
    private boolean DEBUG = false;
    
    @Override
    public void onReceive(final Context context, Intent intent)
    {
        final Bundle pushData = intent.getBundleExtra("extraPushNotification");
        // Intents without the push bundle are ignored.
        if (pushData != null)
        {
            new NamedAsyncTask<Void, Void, Notification>()
            {

                @Override
                protected Notification doNamedInBackground()
                {
                    Notification notification = null;
                    try
                    {
                        // Any parse exception is logged and leaves null, which onPostExecute
                        // reports and stops on.
                        notification = Notification.fromBundle(pushData);
                    }
                    catch (Exception e)
                    {
                        CCLogger.error(TAG, "openNotification", String.format("Error converting push notification into a JSON Object. context = %s, PushMessage = %s. Error message = %s", PushNotificationSelectedReceiver.this, pushData.get("message"), e.getLocalizedMessage()), e);
                    }
                    return notification;
                }

                @Override
                protected void onPostExecute(Notification result)
                {
                    if (result == null)
                    {
                        CCLogger.error(TAG, "openNotification", "Error - notification JSON could not be converted to usable object.");
                        return;
                    }

                    String eventOid = result.getEventOid();
                    if (TextUtils.isEmpty(eventOid)) {
                        CCLogger.warn(TAG, "openNotification", "event oid was null. Ignoring notification");
                        return;
                    }

                    Date publishedAt = result.getPublishedAt();
                    final String nxUrl = result.getNxUrl();
                    // The event may not be stored on this device; then the analytics name is empty
                    // and no activeEvent extra is added.
                    Event eventForNotification = SyncObject.findFirstByOid(Event.class, eventOid);
                    String eventName = eventForNotification != null ? eventForNotification.getShortName() : "";
                    AnalyticsEngine.logPushEvent(nxUrl, eventOid, eventName);
                    if(DEBUG) {
                        CCLogger.log(TAG, "openNotification", String.format("Notification" +
                                " = %s, publishedAt = %s opened at %s", result, publishedAt, new Date()));
                    }
                    if (DEBUG) {
                        CCLogger.log(TAG, "openNotification", "Opening notification with nxUrl = " + nxUrl);
                    }
                    // extraData starts with the stored event, if any, and each launch path that
                    // uses it adds event_oid.
                    Bundle extraData = new Bundle();
                    if(eventForNotification != null){
                        extraData.putParcelable("com.pelnenix.activeEvent", eventForNotification);
                    }
                    Intent intent = null;
                    if (nxUrl != null && !nxUrl.isEmpty())
                    {
                        IntentBuilder builder = new IntentBuilder();
                        // Only http and https links go through URL routing; every other scheme is
                        // handed to the base activity as an in-app link.
                        boolean isHttpUrl = URLUtil.isHttpUrl(nxUrl) || URLUtil.isHttpsUrl(nxUrl);
                        if (isHttpUrl) {
                            try {
                                // When no intent can be built, NullIntentException leaves intent
                                // null and nothing is opened or saved.
                                intent = builder.buildIntentFromUrl(context, nxUrl);
                            } catch (NullIntentException e) {
                                // Ignore exception - no intent needs to be constructed
                            }

                        } else {
                            Event.setSelectedEvent(eventOid);
                            intent = builder.buildBaseActivityIntentFromNxUrl(context, nxUrl);
                            // Here extraData is merged as flat extras, while the fallback and
                            // no-link paths nest it under com.pelnenix.extraData.
                            extraData.putString("event_oid", eventOid);
                            intent.putExtras(extraData);
                        }

                        if (intent != null) {
                            // The event is recorded as opened only once there is an intent to
                            // launch.
                            OpenedEvent openedEvent = new OpenedEvent(eventForNotification);
                            openedEvent.save();

                            // NEW_TASK is needed to start an activity from a receiver's context;
                            // CLEAR_TASK replaces any task already running for the app.
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                            try {
                                context.startActivity(intent);
                            } catch (ActivityNotFoundException e) {
                                // No activity handles the link, so home opens instead with the
                                // event selected, like the no-link path but without the
                                // notifications fragment.
                                Event.setSelectedEvent(eventOid);

                                Intent newHomeIntent = builder.buildBaseActivityIntentFromNxUrl(context, "nx://home");
                                extraData.putString("event_oid", eventOid);
                                newHomeIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);

                                newHomeIntent.putExtra("com.pelnenix.extraData", extraData);

                                context.startActivity(newHomeIntent);
                            }
                        }
                    } else {
                        OpenedEvent openedEvent = new OpenedEvent(eventForNotification);
                        openedEvent.save();
                        Event.setSelectedEvent(eventOid);
                        // An event not stored here has no default home of its own.
                        String defaultEventHome = openedEvent.getDefaultHome();
                        boolean defaultHomeIsFeed = "activity_feed".equals(defaultEventHome);
                        Intent startingIntent = new IntentBuilder().buildBaseActivityIntentFromNxUrl(context, "nx://home");
                        extraData.putString("event_oid", eventOid);
                        extraData.putString("fragment", "notifications");
                        if (!defaultHomeIsFeed) {
                            startingIntent.putExtra("nx_url_to_open_next", "nx://eventCompass");
                        }
                        startingIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        startingIntent.putExtra("eventOid", eventOid);
                        // eventForNotification can be null here, in which case the activeEvent
                        // extra is null too.
                        startingIntent.putExtra("com.pelnenix.activeEvent", eventForNotification);
                        startingIntent.putExtra("com.pelnenix.extraData", extraData);
                        context.startActivity(startingIntent);
                    }
                }
            }.execute();
        }
    }
}
