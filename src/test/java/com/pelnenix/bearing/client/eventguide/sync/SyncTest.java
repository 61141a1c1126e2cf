package com.pelnenix.bearing.client.eventguide.sync;

import android.os.Handler;
import android.os.Looper;
import android.os.Messenger;

import com.pelnenix.bearing.client.eventguide.sync.downsync.DatabaseSync;
import com.pelnenix.bearing.client.eventguide.sync.downsync.ISyncTask;
import com.pelnenix.bearing.client.eventguide.sync.downsync.SyncTaskHelper;
import com.pelnenix.bearing.client.eventguide.sync.eventsync.EventSync;
import com.pelnenix.bearing.client.global.service.HubError;
import com.pelnenix.bearing.client.model.Attendee;
import com.pelnenix.bearing.client.model.CompassItem;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.model.Page;
import com.pelnenix.bearing.client.model.Session;
import com.pelnenix.bearing.client.model.SyncObject;
import com.pelnenix.bearing.client.socialsharing.handlers.NotesSharingHubHandler;
import com.pelnenix.bearing.client.util.db.StorageManager;
import com.pelnenix.bearing.net.httpclient.HttpClientResultCallback;
import com.pelnenix.bearing.net.httpclient.HttpHeaders;
import com.pelnenix.bearing.testing.AppTest;
import com.pelnenix.util.testing.CCSyncTimeStampStore;
import com.pelnenix.util.testing.CalabashHelper;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import standin.StandInServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

public class SyncTest extends AppTest {
    private static final String USERS = "[{'ident':'ann','email':'ann@mail.example','password':'pw','first_name':'Ann','last_name':'Lee'}]";
    private static final String TABLES = "{'activities':[{'oid':'s1','name':'Opening Keynote'}],'pages':[{'oid':'g1','name':'Getting There'}],"
            + "'attendees':[{'oid':'at1','first_name':'Bob','last_name':'Stone'}]}";
    private static final String EVENTS = "[{'oid':'e1','name':'Harbour Expo','content':{'tables':" + TABLES + "}}]";

    @After
    public void stopServer() {
        StandInServer.stop();
    }

    /** Runs the task off the main thread, as the app's sync does; the tasks that reported DONE. */
    private static List<Object> run(final ISyncTask task) throws Exception {
        final List<Object> done = new ArrayList<>();
        final Messenger messenger = new Messenger(new Handler(Looper.getMainLooper(), message -> {
            if (message.what == SyncTaskHelper.DONE) {
                done.add(message.obj);
            }
            return true;
        }));
        final AtomicBoolean finished = new AtomicBoolean();
        new Thread(() -> {
            try {
                task.sync(messenger);
            } catch (InterruptedException e) {
                done.add(e);
            }
            finished.set(true);
        }).start();
        waitFor(() -> finished.get() && !done.isEmpty());
        return done;
    }

    @Test
    public void eventSyncBringsTheEventsNewNameAndStopsWhenInterrupted() throws Exception {
        StandInServer server = standIn(USERS, EVENTS);
        downloadedEvent("{'oid':'e1','name':'Harbour Expo'}", TABLES);
        server.updateEvent("e1", new JSONObject().put("name", "Harbour Expo 2032"));

        EventSync sync = new EventSync(new AtomicBoolean());
        assertEquals(sync, run(sync).get(0));
        waitFor(() -> "Harbour Expo 2032".equals(Event.getSelectedEvent().getName()));
        assertTrue(Event.getSelectedEvent().isDownloaded());

        EventSync interrupted = new EventSync(new AtomicBoolean());
        interrupted.interrupt();
        try {
            interrupted.sync();
            fail("an interrupted sync goes on");
        } catch (InterruptedException expected) {
        }
    }

    @Test
    public void theSyncTasksCalabashHandsOutBringTheServersChanges() throws Exception {
        StandInServer server = standIn(USERS, EVENTS);
        downloadedEvent("{'oid':'e1','name':'Harbour Expo'}", TABLES);
        assertTrue(signIn("ann@mail.example", "pw", "e1"));
        server.updateContent("e1", "activities", new JSONObject().put("oid", "s1").put("name", "Opening Keynote, Live"));
        server.deleteContent("e1", "pages", "g1");
        server.updateContent("e1", "attendees", new JSONObject().put("oid", "at2").put("first_name", "Cat").put("last_name", "Wu"));
        CompassItem note = new CompassItem();
        note.put("item_type", "note");
        note.put("message", "Ask about ferries");
        note.save();
        new NotesSharingHubHandler().add(note, null);
        waitFor(() -> !server.collection("ann", "client/v3/user/events/e1/notes").isEmpty());
        StorageManager.getInstance().getEventDatabase("e1").delete("compass_items", null, null);

        for (String name : new String[]{CalabashHelper.SYNC_AGGREGATE, CalabashHelper.SYNC_ATTENDEE, CalabashHelper.SYNC_USER_AGGREGATE}) {
            run(CalabashHelper.getSyncTask(name));
        }
        assertEquals("Opening Keynote, Live", SyncObject.<Session>findFirstByOid(Session.class, "s1").getName());
        assertNull(SyncObject.findFirstByOid(Page.class, "g1"));
        assertNotNull(SyncObject.findFirstByOid(Attendee.class, "at2"));
        CompassItem synced = SyncObject.findFirstByOid(CompassItem.class, note.getOid());
        assertEquals("Ask about ferries", synced.getMessage());
        assertEquals("note", synced.getItemType());

        JSONObject times = CalabashHelper.getInstance(new CCSyncTimeStampStore()).getSyncTimestamps().getJSONObject(CalabashHelper.LAST_SYNC_TIMESTAMPS);
        for (String name : new String[]{CalabashHelper.SYNC_AGGREGATE_INCREMENTAL, CalabashHelper.SYNC_ATTENDEE, CalabashHelper.SYNC_USER_AGGREGATE}) {
            assertTrue(name + " in " + times, times.has(name));
        }
    }

    @Test
    public void withTheServerStoppedASyncReportsItsErrorAndEventSyncStillFinishes() throws Exception {
        standIn(USERS, EVENTS);
        downloadedEvent("{'oid':'e1','name':'Harbour Expo'}", TABLES);
        StandInServer.stop();
        final AtomicReference<HubError> error = new AtomicReference<>();
        run(new DatabaseSync(new HttpClientResultCallback() {
            public void didStartRequest() {
            }

            public void didFinishRequest(int statusCode, HttpHeaders headers, Object result) {
            }

            public void didFinishWithError(HubError hubError) {
                error.set(hubError);
            }
        }, new AtomicBoolean()));
        waitFor(() -> error.get() != null);
        assertEquals(HubError.HubErrorCode.CONNECT_EXCEPTION, error.get().getStatusCode());
        assertEquals(1, run(new EventSync(new AtomicBoolean())).size());
        assertEquals("Harbour Expo", Event.getSelectedEvent().getName());
    }
}
