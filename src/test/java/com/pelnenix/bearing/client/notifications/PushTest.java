/*
 * Checks push notifications with a StandInServer that holds device subscriptions. Turning push on
 * subscribes the downloaded event with the stored push token, and an unsubscribe made offline
 * waits for the connectivity broadcast. A delivered push shows a notification whose tap opens its
 * nx link, its web link or the guide's notifications. A notification that arrives by sync but was
 * never pushed makes the app register with a new token. The tests share the helpers pushOn,
 * deliverAndTap and push.
 */
package com.pelnenix.bearing.client.notifications;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Bundle;

import com.pelnenix.bearing.client.eventguide.detail.DetailActivity;
import com.pelnenix.bearing.client.eventguide.controller.EventGuideController;
import com.pelnenix.bearing.client.global.helper.PreferencesHelper;
import com.pelnenix.bearing.client.model.AppSetting;
import com.pelnenix.bearing.client.notifications.push.sns.SnsListenerService;
import com.pelnenix.bearing.testing.AppTest;
import com.google.android.gms.gcm.GcmListenerService;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import standin.StandInServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class PushTest extends AppTest {
    private static final String EVENT = "{'oid':'e1','name':'Harbour Expo'}";

    @After
    public void stopServer() {
        StandInServer.stop();
    }

    /** Push turned on with the stand-in; the event center's subscription for e1. */
    private JSONObject pushOn(StandInServer server) throws Exception {
        NotificationSyncHelper.enablePushNotifications(true);
        // Both conditions must hold before the wait ends: the server has exactly one subscription
        // and the apid setting is stored.
        waitFor(() -> server.subscriptions().size() == 1 && AppSetting.settingValueForName("apid") != null);
        return server.subscriptions().get(0);
    }

    @Test
    public void pushSubscribesTheDownloadedEventsAndAnUnsubscribeWaitsForTheNetwork() throws Exception {
        // Both notification channels already exist, with the high-priority one at IMPORTANCE_HIGH.
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(NotificationManager.IMPORTANCE_HIGH, manager.getNotificationChannel("com.pelnenix.HighPriority").getImportance());
        assertNotNull(manager.getNotificationChannel("com.pelnenix.OtherNotifications"));

        StandInServer server = standIn("[]", "[" + EVENT + "]");
        downloadedEvent(EVENT, "{}");
        JSONObject subscription = pushOn(server);
        assertEquals("e1", subscription.getString("resource_oid"));
        assertEquals("android", subscription.getString("platform"));
        // The push token is both the subscription's device_token and the stored apid value.
        assertEquals(PreferencesHelper.getPushToken(), subscription.getString("device_token"));
        assertEquals(PreferencesHelper.getPushToken(), AppSetting.settingValueForName("apid"));

        // Offline, unsubscribe returns false and the server keeps the subscription until the
        // broadcast sent after going online.
        setOnline(false);
        assertFalse(NotificationSyncHelper.unsubscribeFromNotifications("e1"));
        assertEquals(1, server.subscriptions().size());
        setOnline(true);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        waitFor(() -> server.subscriptions().isEmpty());
    }

    /** Delivers a push as the push service would and taps its notification; the activity it starts. */
    private Intent deliverAndTap(Bundle push) throws Exception {
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Counts the notifications already shown, so the wait below ends on exactly one new one.
        int shown = shadowOf(manager).getAllNotifications().size();
        // The intent carries the receive action, a sender and the push's extras; the listener
        // service is then created and started with it.
        Intent receive = new Intent(GcmListenerService.ACTION_RECEIVE).putExtra("from", "pelnenix-events").putExtras(push);
        Robolectric.buildService(SnsListenerService.class, receive).create().startCommand(0, 1);
        waitFor(() -> shadowOf(manager).getAllNotifications().size() == shown + 1);
        Notification notification = null;
        // The notification is picked by content text equal to the push message; if several match,
        // the last one wins.
        for (Notification shownNotification : shadowOf(manager).getAllNotifications()) {
            if (push.getString("message").equals(shadowOf(shownNotification).getContentText().toString())) {
                notification = shownNotification;
            }
        }
        // Sending the content intent acts as the tap, and the started activity is polled for
        // because it may start later.
        notification.contentIntent.send();
        Intent[] started = new Intent[1];
        // A one-element array holds the result, because a lambda can't assign a local variable.
        waitFor(() -> (started[0] = shadowOf(app).getNextStartedActivity()) != null);
        return started[0];
    }

    /**
     * Every push targets e1; a null nxUrl is stored as a null nx_url extra.
     */
    private static Bundle push(String message, String nxUrl) {
        Bundle push = new Bundle();
        push.putString("event_oid", "e1");
        push.putString("message", message);
        push.putString("nx_url", nxUrl);
        return push;
    }

    @Test
    public void aPushIsShownAndItsTapOpensItsLinkOrTheNotifications() throws Exception {
        StandInServer server = standIn("[]", "[" + EVENT + "]");
        downloadedEvent(EVENT, "{}");
        pushOn(server);

        // An nx detail link opens DetailActivity with the oid and records the message as e1's last
        // push.
        Intent detail = deliverAndTap(push("Keynote moved to Hall B", "nx://detail?tableName=activities&oid=s1"));
        assertEquals("Keynote moved to Hall B", PreferencesHelper.getLastPushNotification("e1").getMessage());
        assertEquals(DetailActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals("s1", detail.getStringExtra("oid"));

        // A web link opens as ACTION_VIEW on that URL.
        Intent web = deliverAndTap(push("Tickets", "https://harbour.example/tickets"));
        assertEquals(Intent.ACTION_VIEW, web.getAction());
        assertEquals("https://harbour.example/tickets", web.getDataString());

        // With no link the guide opens, set to open the eventCompass nx URL next and to show the
        // notifications fragment.
        Intent home = deliverAndTap(push("Welcome!", null));
        assertEquals(EventGuideController.class.getName(), home.getComponent().getClassName());
        assertEquals("nx://eventCompass", home.getStringExtra("nx_url_to_open_next"));
        assertEquals("notifications", home.getBundleExtra("com.pelnenix.extraData").getString("fragment"));
    }

    @Test
    public void aNotificationWhosePushNeverCameRenewsThePushRegistration() throws Exception {
        StandInServer server = standIn("[]", "[{'oid':'e1','name':'Harbour Expo','content':{'tables':{}}}]");
        downloadedEvent(EVENT, "{}");
        String firstToken = pushOn(server).getString("device_token");

        // published_at is written in the hub's UTC form, thirty minutes back: 30 * 60000 ms before
        // now.
        SimpleDateFormat hub = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
        hub.setTimeZone(TimeZone.getTimeZone("UTC"));
        server.updateContent("e1", "notifications", new JSONObject().put("oid", "n1").put("message", "Gate change")
                .put("published_at", hub.format(new Date(System.currentTimeMillis() - 30 * 60000))));
        // the guide's sync brings it
        openGuide();
        // Success is a server subscription whose token differs from the first one, and the synced
        // message recorded as e1's last push.
        waitFor(() -> !syncing() && server.subscriptions().stream().anyMatch(s -> !firstToken.equals(s.optString("device_token"))));
        assertEquals("Gate change", PreferencesHelper.getLastPushNotification("e1").getMessage());
        assertTrue(!firstToken.equals(PreferencesHelper.getPushToken()));
    }
}
