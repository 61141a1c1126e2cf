/*
 * Keeps the backend's event notification subscriptions in step with this device. Subscribing POSTs
 * a JSON body with the platform, app oid, event oid, device token and an optional ident to the
 * push-notifications endpoint. On success it stores the token as the "apid" setting, which an
 * unsubscribe later places in the path of a DELETE request. The platform is ANDROID, with the
 * saved push token, when the "enablePushNotifs" setting is on, and GENERIC, with the device UDID,
 * otherwise. Unsubscribes made offline, or that fail, wait in a lock-guarded static queue that
 * sendQueuedUnsubscribes drains, and subscribing to an event drops its queued unsubscribe.
 */
package com.pelnenix.bearing.client.notifications;

import android.text.TextUtils;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.global.helper.PreferencesHelper;
import com.pelnenix.bearing.client.global.helper.WebServiceClientHelper;
import com.pelnenix.bearing.client.global.service.CompassUriBuilder;
import com.pelnenix.bearing.client.model.AppSetting;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.model.User;
import com.pelnenix.bearing.client.model.UserProfile;
import com.pelnenix.bearing.client.notifications.push.EventPushSubscription;
import com.pelnenix.bearing.client.notifications.push.PushNotificationManager;
import com.pelnenix.bearing.client.notifications.push.PushProvider;
import com.pelnenix.bearing.client.notifications.push.sns.SnsPushProvider;
import com.pelnenix.bearing.net.NetworkAvailabilityCheck;
import com.pelnenix.bearing.net.httpclient.NetworkQueue;
import com.pelnenix.util.CCLogger;
import com.pelnenix.util.StringUtility;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Registers for Notification syncing with the event center.
 */
public class NotificationSyncHelper
{
    public static final String TAG = NotificationSyncHelper.class.getSimpleName();

    /**
     * Event oids waiting for a DELETE. Insertion order is kept and duplicates collapse, so an
     * event queued twice is sent once. Every read and write of it in this class holds lock.
     */
    private static final Set<String> unsubscribeQueue = new LinkedHashSet<>();
    private static final Object lock = new Object();

    /**
     * Registers every downloaded event for push or web notifications with the backend.
     */
    public static void registerForEventNotifications()
    {
        List<Event> foundMatchingEvents = Event.getDownloadedEvents();
        if (foundMatchingEvents.isEmpty())
        {
            return;
        }
        for (Event thisEvent : foundMatchingEvents)
        {
            String eventOid = thisEvent.getOid();
            registerForEventNotifications(eventOid);
        }
    }

    /**
     * Registers the device for push or web notifications for the given event with the backend.
     * <p/>
     * On success the device token is saved in the apid {@link com.pelnenix.bearing.client.model.AppSetting}.
     */
    public static void registerForEventNotifications(String eventOid)
    {
        boolean pushEnabled = NotificationSyncHelper.isPushEnabled();

        // A null token ends the call before any request, so the event stays unregistered until a
        // token exists; nothing here retries it.
        String deviceToken = getDeviceToken(pushEnabled ? NotificationPlatform.ANDROID : NotificationPlatform.GENERIC);
        String fetchedIdent = fetchIdent(eventOid);

        if (deviceToken == null) {
            return;
        }

        // Same choice as the token source above, so the platform named in the body matches the
        // kind of token sent.
        NotificationPlatform platform = pushEnabled ? NotificationPlatform.ANDROID : NotificationPlatform.GENERIC;
        subscribeToNotificationsAsPlatform(platform, eventOid, deviceToken, fetchedIdent);
    }

    /**
     * Prefers the ident of a signed-in app user, falls back to the profile kept for this event,
     * and returns null when neither exists.
     */
    static String fetchIdent(String eventOid) {
        User user = User.getInstance();
        String fetchedIdent = null;
        if (user.isAuthenticatedAsAppUser())
        {
            fetchedIdent = User.getInstance().getIdent();
        }
        else if (UserProfile.hasProfileForEvent(eventOid))
        {
            fetchedIdent = UserProfile.getEventProfile(eventOid).getIdent();
        }
        return fetchedIdent;
    }

    private static void subscribeToNotificationsAsPlatform(final NotificationPlatform platform, final String eventOid, final String deviceToken, final String fetchedIdent) {
        synchronized (lock) {
            // Subscribing cancels a queued unsubscribe for this event, so a later
            // sendQueuedUnsubscribes doesn't undo the new subscription.
            if (unsubscribeQueue.contains(eventOid)) {
                unsubscribeQueue.remove(eventOid);
            }
        }

        final JSONObject json = new JSONObject();

        try {
            json.put("format", "js");
            // Example: ANDROID becomes "android". Locale.US keeps the lowercasing fixed under
            // locales such as Turkish.
            json.put("platform", platform.name().toLowerCase(Locale.US));
            json.put("app_oid", CompassUriBuilder.getAppOid());
            json.put("resource_type", "Event");
            json.put("resource_oid", eventOid);
            json.put("device_token", deviceToken);

            // A null or empty ident leaves the key out of the body entirely.
            if(!TextUtils.isEmpty(fetchedIdent)) {
                json.put("ident", fetchedIdent);
            }

            CompassUriBuilder b = new CompassUriBuilder(CompassUriBuilder.UrlType.V3_PUSH_NOTIFICATIONS);

            NetworkQueue.CCJsonObjectRequest request = new NetworkQueue.CCJsonObjectRequest(Request.Method.POST, b.build().toString(), json, new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {
                    String savedApid = AppSetting.settingValueForName("apid");
                    // The token is written only when no apid is stored or the stored one differs
                    // ignoring case; the stored apid is what unsubscribes later send.
                    if (TextUtils.isEmpty(savedApid) || !savedApid.equalsIgnoreCase(deviceToken))
                    {
                        AppSetting.saveSettingValueForName(deviceToken, "apid");
                    }
                }
                }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    String errorMessage;

                    // Volley gives no networkResponse when no HTTP reply arrived, such as on a
                    // timeout or lost connection, so that case logs without a status code.
                    if (error.networkResponse != null) {
                        errorMessage = String.format("onErrorResponse : Error on registering device with event center. platform %s, jsonToPost = %s, StatusCode = %s, Error Message = %s", platform, json, error.networkResponse.statusCode, error.getMessage());

                    } else {
                        errorMessage = String.format("onErrorResponse : Error connecting to server. platform %s, jsonToPost = %s, Error Message = %s", platform, json, error.getMessage());
                    }

                    CCLogger.error(TAG, "subscribeToNotificationsAsPlatform", errorMessage);
                }
            });
            NetworkQueue.getInstance().addToRequestQueue(request);
        } catch (JSONException e) {
            // A failure while building the body means no request is queued; the partly built body
            // is logged.
            CCLogger.error(TAG, "subscribeToNotificationsAsPlatform", String.format("AsyncTask.doInBackground : Error on registering device with event center. platform %s, jsonToPost = %s, Error Message = %s", platform, json, e.getMessage()), e);
        }
    }

    public static String getDeviceToken(NotificationPlatform platform)
    {
        // ANDROID reads the stored push token and GENERIC the device UDID. A null result makes
        // registerForEventNotifications skip the event.
        switch (platform)
        {
            case ANDROID:
                return PreferencesHelper.getPushToken();
            case GENERIC:
                return WebServiceClientHelper.getInstance().getDeviceUdid();
            default:
                return null;
        }
    }

    public static boolean hasRegisteredForPush()
    {
        // True once the preference has been saved at all, even as "0"; isPushEnabled reads its
        // value.
        return AppSetting.settingForName("enablePushNotifs") != null;
    }

    public static boolean isPushEnabled()
    {
        return AppSetting.settingEnabledForKey("enablePushNotifs");
    }

    public static void enablePushNotifications(boolean enabled)
    {
        // The setting is saved before the manager runs, so any isPushEnabled call made while
        // enabling or disabling sees the new choice.
        AppSetting.saveSettingValueForName(enabled ? "1" : "0", "enablePushNotifs", true);

        // A new provider, subscription and manager are built on each call; nothing is kept between
        // calls.
        PushProvider provider = new SnsPushProvider(ApplicationDelegate.getContext());
        EventPushSubscription eventPushSubscription = new EventPushSubscription();
        PushNotificationManager manager = new PushNotificationManager(provider, eventPushSubscription);
        if (enabled)
        {
            manager.enablePushNotifications();
        }
        else
        {
            manager.disablePushNotifications();
        }
    }

    public static boolean unsubscribeFromNotifications(String eventOid)
    {
        // Returns true only when a DELETE went out now. With no stored apid or an empty oid
        // nothing happens. Offline, the oid is queued and false is returned, just as for invalid
        // input.
        boolean apidExists = !StringUtility.isNullOrEmpty(AppSetting.settingValueForName("apid"));
        boolean isOidValid = !StringUtility.isNullOrEmpty(eventOid);
        if (apidExists && isOidValid)
        {
            if (NetworkAvailabilityCheck.isNetworkAvailable()) {
                unsubscribeFromNotificationsWithoutQueueing(eventOid);
                return true;
            } else {
                synchronized (lock) {
                    unsubscribeQueue.add(eventOid);
                }
            }
        }
        return false;
    }

    /**
     * Sends the unsubscribes queued while offline; a connectivity change calls it.
     */
    public static void sendQueuedUnsubscribes()
    {
        // Offline, the queue is left as it is for a later call.
        if (!NetworkAvailabilityCheck.isNetworkAvailable()) {
            return;
        }
        List<String> queued;
        synchronized (lock) {
            // The queue is copied and cleared under the lock, and the requests are sent outside
            // it. A request that fails puts its oid back through the error listener.
            queued = new ArrayList<>(unsubscribeQueue);
            unsubscribeQueue.clear();
        }
        for (String eventOid : queued) {
            unsubscribeFromNotificationsWithoutQueueing(eventOid);
        }
    }

    public static void unsubscribeFromNotificationsWithoutQueueing(final String eventOid) {
        String apid = AppSetting.settingValueForName("apid");
        // The lowercase name is uppercased again for the query, so the DELETE carries "ANDROID" or
        // "GENERIC" while the subscribe body carries lowercase.
        final String platform = isPushEnabled() ? NotificationPlatform.ANDROID.name().toLowerCase(Locale.US) : NotificationPlatform.GENERIC.name().toLowerCase(Locale.US);
        // The stored apid, not the current token, goes into the path, so it names the registration
        // the backend last accepted.
        CompassUriBuilder b = buildUnsubscribeNotificationUri(apid, eventOid, "Event");
        b.appendQueryParameter("platform", platform.toUpperCase(Locale.US));
        b.appendQueryParameter("app_oid", CompassUriBuilder.getAppOid());

        // Unlike subscribing, only the app user's ident is sent here, never a per-event profile
        // ident.
        String ident = User.getInstance().getIdent();
        if(!TextUtils.isEmpty(ident)){
            b.appendQueryParameter("ident", ident);
        }

        // Nothing to do on success; the oid simply isn't put back in the queue.
        Response.Listener<String> successListener = new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
            }
        };

        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                String errorMessage = String.format("delegate.didFinishWithError: Error error = %s", error);
                CCLogger.error(TAG, "unsubscribeFromNotifications", errorMessage);
                // A failed unsubscribe is queued for another try.
                synchronized (lock) {
                    unsubscribeQueue.add(eventOid);
                }
            }
        };

        NetworkQueue.CCStringRequest request = new NetworkQueue.CCStringRequest(Request.Method.DELETE, b.build().toString(), successListener, errorListener);
        NetworkQueue.getInstance().addToRequestQueue(request);
    }

    protected static CompassUriBuilder buildSubscribeNotificationUri(String deviceToken, String resourceOid, String resourceType)
    {
        return buildNotificationUri(deviceToken, resourceOid, resourceType, true);
    }

    protected static CompassUriBuilder buildUnsubscribeNotificationUri(String apid, String resourceOid, String resourceType)
    {
        return buildNotificationUri(apid, resourceOid, resourceType, false);
    }

    /**
     * Subscribe puts the token in a device_token query parameter, while unsubscribe appends it as
     * an already-encoded path segment. Example: apid "abc" and event "e1" give the endpoint path
     * plus /abc, with resource_oid=e1, resource_type=Event and format=js.
     */
    private static CompassUriBuilder buildNotificationUri(String apid, String resourceOid, String resourceType, boolean subscribe)
    {
        CompassUriBuilder b = new CompassUriBuilder(CompassUriBuilder.UrlType.V3_PUSH_NOTIFICATIONS);
        if (subscribe) {
            b.appendQueryParameter("device_token", apid);
        } else {
            b.appendEncodedPath(apid);
        }
        b.appendQueryParameter("resource_oid", resourceOid);
        b.appendQueryParameter("resource_type", resourceType);
        b.appendQueryParameter("format", "js");

        return b;
    }

    public enum NotificationPlatform
    {
        ANDROID,
        GENERIC
    }
}
