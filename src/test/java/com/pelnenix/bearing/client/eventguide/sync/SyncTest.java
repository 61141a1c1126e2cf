/*
 * Tests the guide's sync against a StandInServer. In the first test a downloaded event is synced
 * once, the server then changes the event name, sessions, pages, attendees and notes, and
 * reopening the guide must bring all of it into the local store and the search results without any
 * uncaught exception. The second test starts no server and expects the downloaded data to stay
 * unchanged. The third runs the aggregate sync through CalabashHelper and checks the saved
 * incremental timestamp. The default time zone and uncaught-exception handler are captured when
 * the test object is built and restored after each test, because the first test changes both.
 */
package com.pelnenix.bearing.client.eventguide.sync;

import android.app.SearchManager;
import android.content.Intent;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.eventguide.controller.EventGuideController;
import com.pelnenix.bearing.client.eventguide.search.SearchActivity;
import com.pelnenix.bearing.client.model.Attendee;
import com.pelnenix.bearing.client.model.CompassItem;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.model.Page;
import com.pelnenix.bearing.client.model.Session;
import com.pelnenix.bearing.client.model.SyncObject;
import com.pelnenix.bearing.client.socialsharing.handlers.NotesSharingHubHandler;
import com.pelnenix.bearing.client.util.db.StorageManager;
import com.pelnenix.bearing.testing.AppTest;
import com.pelnenix.util.testing.CCSyncTimeStampStore;
import com.pelnenix.util.testing.CalabashHelper;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.TimeZone;
import java.util.concurrent.CopyOnWriteArrayList;

import standin.StandInServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class SyncTest extends AppTest {
    private static final String USERS = "[{'ident':'ann','email':'ann@mail.example','password':'pw','first_name':'Ann','last_name':'Lee'}]";
    /**
     * Content for e1 with one session, one page and one attendee; it is stored locally and also
     * served as the event's tables in EVENTS, so the local copy and the server start out the same.
     */
    private static final String TABLES = "{'activities':[{'oid':'s1','name':'Opening Keynote'}],'pages':[{'oid':'g1','name':'Getting There'}],"
            + "'attendees':[{'oid':'at1','first_name':'Bob','last_name':'Stone'}]}";
    private static final String EVENTS = "[{'oid':'e1','name':'Harbour Expo','content':{'tables':" + TABLES + "}}]";

    /**
     * Captured when the test object is built, before any test changes them, and put back in
     * stopServerAndRestoreTimeZone.
     */
    private final TimeZone timeZone = TimeZone.getDefault();
    private final Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();

    @After
    public void stopServerAndRestoreTimeZone() {
        StandInServer.stop();
        TimeZone.setDefault(timeZone);
        Thread.setDefaultUncaughtExceptionHandler(handler);
    }

    @Test
    public void openingTheGuideBringsTheServersChangesWhileASessionIsOpen() throws Exception {
        // A non-UTC default zone is set, and uncaught exceptions from any thread are collected
        // rather than ending the run, so the last assertion can show that no sync crashed.
        TimeZone.setDefault(TimeZone.getTimeZone("America/Los_Angeles"));
        List<Throwable> crashes = new CopyOnWriteArrayList<>();
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crashes.add(e));
        StandInServer server = standIn(USERS, EVENTS);
        downloadedEvent("{'oid':'e1','name':'Harbour Expo'}", TABLES);
        assertTrue(signIn("ann@mail.example", "pw", "e1"));
        // The first opening syncs, and the wait lets that sync finish before the server is
        // changed.
        openGuide();
        waitFor(() -> !syncing());

        // changed on the server in the same second as that sync; the note was written on another device
        server.updateEvent("e1", new JSONObject().put("name", "Harbour Expo 2032"));
        server.updateContent("e1", "activities", new JSONObject().put("oid", "s1").put("name", "Opening Keynote, Live"));
        server.updateContent("e1", "activities", new JSONObject().put("oid", "s2").put("name", "Keynote Q&A"));
        server.deleteContent("e1", "pages", "g1");
        server.updateContent("e1", "attendees", new JSONObject().put("oid", "at2").put("first_name", "Cat").put("last_name", "Wu"));
        CompassItem note = new CompassItem();
        note.put("item_type", "note");
        note.put("message", "Ask about ferries");
        note.save();
        // The note is uploaded through the sharing handler; its local rows are then wiped from
        // compass_items so it can only come back through the sync.
        new NotesSharingHubHandler().add(note, null);
        waitFor(() -> !server.collection("ann", "client/v3/user/events/e1/notes").isEmpty());
        StorageManager.getInstance().getEventDatabase("e1").delete("compass_items", null, null);

        // A session detail is opened before the guide is reopened, so this sync runs while a
        // detail is open.
        openDetail("nx://detail?tableName=activities&oid=s1");
        openGuide();
        waitFor(() -> !syncing());
        // The sync may already be done, but the test also waits until the renamed event is visible
        // locally before checking the title.
        waitFor(() -> "Harbour Expo 2032".equals(Event.getSelectedEvent().getName()));
        EventGuideController guide = openGuide();
        assertEquals("Harbour Expo 2032", guide.getTitle().toString());
        // Sending a search intent to the guide starts SearchActivity, which is then built from
        // that started intent.
        guide.onNewIntent(new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "keynote"));
        SearchActivity search = Robolectric.buildActivity(SearchActivity.class, shadowOf(guide).getNextStartedActivity()).setup().get();
        ListAdapter sessions = ((ListView) search.findViewById(R.id.search_results)).getAdapter();
        // Both sessions match keynote, and the expected order puts the new s2 first.
        assertEquals(Arrays.asList("Keynote Q&A", "Opening Keynote, Live"), Arrays.asList(sessions.getItem(0), sessions.getItem(1)));
        assertNull(SyncObject.findFirstByOid(Page.class, "g1"));
        assertNotNull(SyncObject.findFirstByOid(Attendee.class, "at2"));
        CompassItem synced = SyncObject.findFirstByOid(CompassItem.class, note.getOid());
        assertEquals("Ask about ferries", synced.getMessage());
        assertEquals("note", synced.getItemType());
        assertTrue(Event.getSelectedEvent().isDownloaded());
        assertEquals(Collections.emptyList(), crashes);
    }

    @Test
    public void withTheServerStoppedOpeningTheGuideLeavesEverythingAsItWas() throws Exception {
        downloadedEvent("{'oid':'e1','name':'Harbour Expo'}", TABLES);
        openGuide();
        waitFor(() -> !syncing());
        assertEquals("Harbour Expo", Event.getSelectedEvent().getName());
        assertEquals("Opening Keynote", SyncObject.<Session>findFirstByOid(Session.class, "s1").getName());
        assertNotNull(SyncObject.findFirstByOid(Page.class, "g1"));
        assertNotNull(SyncObject.findFirstByOid(Attendee.class, "at1"));
    }

    @Test
    public void calabashHandsOutTheIncrementalSyncAndItsTime() throws Exception {
        StandInServer server = standIn(USERS, EVENTS);
        downloadedEvent("{'oid':'e1','name':'Harbour Expo'}", TABLES);
        server.updateContent("e1", "activities", new JSONObject().put("oid", "s1").put("name", "Opening Keynote, Live"));
        // Runs the aggregate sync directly; the renamed s1 shows that it picked up the server's
        // change.
        CalabashHelper.getSyncTask(CalabashHelper.SYNC_AGGREGATE).sync();
        assertEquals("Opening Keynote, Live", SyncObject.<Session>findFirstByOid(Session.class, "s1").getName());
        // The saved incremental timestamp is expected to end in Z, the UTC form.
        JSONObject times = CalabashHelper.getInstance(new CCSyncTimeStampStore()).getSyncTimestamps().getJSONObject(CalabashHelper.LAST_SYNC_TIMESTAMPS);
        assertTrue(times.toString(), times.getString(CalabashHelper.SYNC_AGGREGATE_INCREMENTAL).endsWith("Z"));
    }
}
