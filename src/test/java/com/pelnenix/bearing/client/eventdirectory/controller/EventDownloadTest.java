/*
 * Exercises event download against a StandInServer serving two events: e1 with two activities and
 * a location, and e2 with one activity. Before each test the EventDownloadService is built and its
 * binder registered with the shadow application, so the app's bind call reaches it. One test
 * downloads through EventDownloadingActivity and checks what is stored and handed to the splash.
 * Another cancels a download through EventDownloadManager callbacks. The last checks the offline
 * dialog when the server is down or no network is active.
 */
package com.pelnenix.bearing.client.eventdirectory.controller;

import android.Manifest;
import android.content.ComponentName;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;

import com.pelnenix.bearing.client.eventdirectory.event.download.EventDownloadCallback;
import com.pelnenix.bearing.client.eventdirectory.event.download.EventDownloadManager;
import com.pelnenix.bearing.client.eventdirectory.event.download.EventDownloadRequest;
import com.pelnenix.bearing.client.eventdirectory.event.download.EventDownloadService;
import com.pelnenix.bearing.client.eventguide.sync.downsync.ContentSync;
import com.pelnenix.bearing.client.global.controller.SplashController;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.model.EventSetting;
import com.pelnenix.bearing.client.model.LightWeightEvent;
import com.pelnenix.bearing.client.model.Session;
import com.pelnenix.bearing.client.model.SyncObject;
import com.pelnenix.bearing.client.util.db.StorageManager;
import com.pelnenix.bearing.testing.AppTest;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicReference;

import standin.StandInServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class EventDownloadTest extends AppTest {
    /**
     * The %s takes the event oid, e.g. e1 gives .../events/e1/info.
     */
    private static final String INFO_URL = "https://events.eventdirectory.example/api/client/events/%s/info";
    private static final String EVENTS = "["
            + "{'oid':'e1','name':'Harbour Expo','type':'public','published':true,'start_date':'2031-05-12T09:00:00','end_date':'2031-05-14T18:00:00',"
            + " 'content':{'tables':{'activities':[{'oid':'s1','name':'Opening Keynote','start_datetime':'2031-05-12T09:30:00'},"
            + "                                   {'oid':'s2','name':'Harbour Walk','start_datetime':'2031-05-12T14:00:00'}],"
            + "                      'locations':[{'oid':'l1','name':'Main Hall'}]}}},"
            + "{'oid':'e2','name':'Quay Forum','type':'public','published':true,'start_date':'2031-07-01T09:00:00','end_date':'2031-07-01T18:00:00',"
            + " 'content':{'tables':{'activities':[{'oid':'s9','name':'Welcome'}]}}}]";

    @Before
    public void downloadServiceCanBeBound() {
        // The system binds the service: here the host hands the activity the service's binder.
        EventDownloadService service = Robolectric.buildService(EventDownloadService.class).create().get();
        // Maps the service's component to the binder returned by onBind, so a bindService call
        // from the app receives this service.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, EventDownloadService.class), service.onBind(null));
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    @After
    public void stopServer() {
        StandInServer.stop();
    }

    private ActivityController<EventDownloadingActivity> download(String oid, String name) {
        // The LightWeightEvent is built from JSON holding only a name; the oid travels separately
        // in the intent.
        LightWeightEvent event = LightWeightEvent.fromEvent(Event.fromJSON(new JSONObject(java.util.Collections.singletonMap("name", name))));
        Intent intent = EventDownloadingActivity.buildEventDownloadingIntent(app, oid, String.format(INFO_URL, oid), event, null);
        return Robolectric.buildActivity(EventDownloadingActivity.class, intent).setup();
    }

    private static boolean showsOfflineDialog(EventDownloadingActivity activity) {
        // The offline dialog is recognised only by its fragment tag.
        return activity.getSupportFragmentManager().findFragmentByTag("dialogTagDeviceOffline") != null;
    }

    @Test
    public void aDownloadedEventIsStoredSelectedAndHandedToTheSplash() throws Exception {
        standIn("[]", EVENTS);
        EventDownloadingActivity activity = download("e1", "Harbour Expo").get();
        // The download runs asynchronously, and the activity finishes once it hands over to the
        // splash.
        waitFor(activity::isFinishing);

        Intent splash = shadowOf(activity).getNextStartedActivity();
        assertEquals(SplashController.class.getName(), splash.getComponent().getClassName());
        assertEquals("e1", ((Event) splash.getParcelableExtra("com.pelnenix.activeEvent")).getOid());
        assertEquals("e1", Event.getSelectedEventOid());
        assertTrue(Event.<Event>findFirstByOid(Event.class, "e1").isDownloaded());
        assertEquals("Opening Keynote", SyncObject.<Session>findFirstByOid(Session.class, "s1").getAsString("name"));
        // Exactly two sessions are stored, matching e1's two activities.
        assertEquals(2, SyncObject.getCount(Session.class));
        // A big-sync setting is expected to exist once the download has completed.
        assertNotNull(EventSetting.settingValueForName(ContentSync.BIG_SYNC_SETTING));
    }

    @Test
    public void aDownloadCancelledMidwayLeavesTheEventNotDownloaded() throws Exception {
        standIn("[]", EVENTS);
        final AtomicReference<String> outcome = new AtomicReference<>();
        EventDownloadManager manager = EventDownloadManager.getInstance();
        // Cancels on the first progress report of 0 and records "cancelled". A later completed or
        // failed callback would overwrite that outcome.
        EventDownloadCallback cancelOnStart = new EventDownloadCallback() {
            @Override
            public void onDownloadProgressUpdate(int taskType, int progress, String eventOid) {
                if (progress == 0) {
                    manager.cancelDownload(eventOid);
                    outcome.set("cancelled");
                }
            }

            @Override
            public void onDownloadCompleted(int taskType, int taskId, String eventOid, ArrayList<String> fileList, boolean isForceDownload) {
                outcome.set("completed");
            }

            @Override
            public void onDownloadFailed(int taskType, int taskId, String eventOid, Exception exception, boolean isForceDownload) {
                outcome.set("failed");
            }
        };
        manager.addCallback(cancelOnStart);
        try {
            // Starts the e2 download directly through the manager, bypassing the activity.
            manager.executeTask(new EventDownloadRequest.Builder().taskType(3).eventOid("e2").directoryInfoUrl(String.format(INFO_URL, "e2")).build());
            waitFor(() -> outcome.get() != null);
            // The extra 200 ms lets a late completed or failed callback overwrite the outcome
            // before it is asserted.
            Thread.sleep(200);
        } finally {
            // Removed in finally so the manager singleton does not call this callback during later
            // tests.
            manager.removeCallback(cancelOnStart);
        }
        assertEquals("cancelled", outcome.get());
        // A cancelled download leaves no Event row, and e2's database has an empty activities
        // table.
        assertNull(Event.findFirstByOid(Event.class, "e2"));
        SQLiteDatabase database = StorageManager.getInstance().getEventDatabase("e2");
        assertEquals(0, android.database.DatabaseUtils.queryNumEntries(database, "activities"));
    }

    @Test
    public void offlineOrWithTheServerDownTheOfflineDialogShows() throws Exception {
        standIn("[]", EVENTS);
        // Stopping the server after seeding makes requests fail while a network is still reported
        // as active.
        StandInServer.stop();
        EventDownloadingActivity activity = download("e1", "Harbour Expo").get();
        waitFor(() -> showsOfflineDialog(activity));
        // The activity stays open behind the dialog and stores nothing.
        assertFalse(activity.isFinishing());
        assertNull(Event.findFirstByOid(Event.class, "e1"));

        // With no active network info the device reads as offline, and the dialog is present right
        // after setup without waiting.
        shadowOf((android.net.ConnectivityManager) app.getSystemService(android.content.Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        EventDownloadingActivity offline = download("e1", "Harbour Expo").get();
        assertTrue(showsOfflineDialog(offline));
    }
}
