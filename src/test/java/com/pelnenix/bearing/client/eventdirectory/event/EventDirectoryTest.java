/*
 * Drives the event directory screen under Robolectric against a StandInServer that serves EVENTS.
 * It checks paging, search, row status labels, routing a tap to download or open, locked-event
 * codes, the offline list and deleting a downloaded event. Tests that need local events save them
 * with downloaded() before calling open(), so they are in the database when the activity starts
 * loading. rows() binds every row through the list's own adapter, so names() reflects what the
 * list would show. waitForNames polls until those names match, refreshing has stopped and the
 * adapter has no more pages to fetch.
 */
package com.pelnenix.bearing.client.eventdirectory.event;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.view.View;
import android.widget.TextView;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.eventdirectory.controller.EventDeletionConfirmDialog;
import com.pelnenix.bearing.client.eventdirectory.controller.EventDirectoryController;
import com.pelnenix.bearing.client.eventdirectory.controller.EventDownloadingActivity;
import com.pelnenix.bearing.client.eventdirectory.controller.EventOpeningActivity;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.navigation.access.CheckEventAccessDialog;
import com.pelnenix.bearing.testing.AppTest;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import standin.StandInServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class EventDirectoryTest extends AppTest {
    /**
     * Eight events: six later ones, two earlier ones. The later ones include a locked event with a
     * short code and secret and a hidden event. One of the earlier ones is hidden. Hidden events
     * stay out of the unsearched list, so the first test expects five names and not six, and the
     * second tab shows only the non-hidden earlier event.
     */
    private static final String EVENTS = "["
            + "{'oid':'e1','name':'Alpha Fair','type':'public','published':true,'start_date':'2031-06-01T09:00:00','end_date':'2031-06-01T18:00:00'},"
            + "{'oid':'e2','name':'Beta Forum','type':'public','published':true,'start_date':'2031-06-02T09:00:00','end_date':'2031-06-02T18:00:00'},"
            + "{'oid':'e3','name':'Gamma Days','type':'public','published':true,'start_date':'2031-06-03T09:00:00','end_date':'2031-06-03T18:00:00'},"
            + "{'oid':'e4','name':'Delta Week','type':'public','published':true,'start_date':'2031-06-04T09:00:00','end_date':'2031-06-04T18:00:00'},"
            + "{'oid':'e5','name':'Secret Summit','type':'locked','published':true,'short_code':'SUMMIT7','secret':'s3cret','start_date':'2031-06-05T09:00:00','end_date':'2031-06-05T18:00:00'},"
            + "{'oid':'e6','name':'Hidden Gala','type':'hidden','is_hidden':true,'published':true,'start_date':'2031-06-06T09:00:00','end_date':'2031-06-06T18:00:00'},"
            + "{'oid':'p1','name':'Old Fair','type':'public','published':true,'start_date':'2020-03-01T09:00:00','end_date':'2020-03-01T18:00:00'},"
            + "{'oid':'p2','name':'Hidden Ball','type':'hidden','is_hidden':true,'published':true,'start_date':'2020-04-01T09:00:00','end_date':'2020-04-01T18:00:00'}]";

    private StandInServer server;
    /**
     * Kept so that a test can pause, stop, resume and destroy the directory after setup.
     */
    private ActivityController<EventDirectoryController> controller;
    private EventDirectoryController directory;

    /**
     * Runs after every test, failed ones included, so a test does not start with the previous
     * test's server still running.
     */
    @After
    public void stopServer() {
        StandInServer.stop();
    }

    /**
     * The first argument is an empty user list and the second is the event list. setup() takes the
     * directory through create, start and resume. Event loading continues asynchronously, so
     * callers must wait with waitForNames before reading rows.
     */
    private void open() throws Exception {
        server = standIn("[]", EVENTS);
        controller = Robolectric.buildActivity(EventDirectoryController.class).setup();
        directory = controller.get();
    }

    /**
     * The result is null before the fragment has been added, and the cast fails if the tag holds a
     * different fragment type.
     */
    private BaseEventListFragment list() {
        return (BaseEventListFragment) directory.getSupportFragmentManager().findFragmentByTag("eventList");
    }

    /** Each event row of the shown list, bound as the list binds it. */
    private List<View> rows() {
        RecyclerView recycler = list().getRecyclerView();
        RecyclerView.Adapter adapter = recycler.getAdapter();
        List<View> rows = new ArrayList<>();
        for (int i = 0; i < adapter.getItemCount(); i++) {
            // Only view type 0 is collected and other types are skipped, so indexes into the
            // returned list can differ from adapter positions.
            if (adapter.getItemViewType(i) == 0) {
                // Each row gets a new holder from the adapter, so the rows can be read even when
                // the RecyclerView has not laid anything out in the test.
                RecyclerView.ViewHolder holder = adapter.createViewHolder(recycler, 0);
                adapter.bindViewHolder(holder, i);
                rows.add(holder.itemView);
            }
        }
        return rows;
    }

    private List<String> names() {
        List<String> names = new ArrayList<>();
        for (View row : rows()) {
            names.add(((TextView) row.findViewById(R.id.event_row_name)).getText().toString());
        }
        return names;
    }

    /**
     * A name that is not listed gives index -1 and get throws, which fails the test. rows() and
     * names() each rebind every row, so their indexes line up only while the adapter does not
     * change between the two calls.
     */
    private View row(String name) {
        return rows().get(names().indexOf(name));
    }

    private void waitForNames(final String... expected) throws Exception {
        // All three conditions are needed: matching names alone could pass on a first page while
        // more pages are still due, or while a refresh is about to replace them. With no arguments
        // it waits for an empty list.
        waitFor(() -> Arrays.asList(expected).equals(names()) && !list().swipeRefreshLayout.isRefreshing() && !list().adapter.hasMore());
    }

    /**
     * Depth-first walk of the view tree that returns the first SearchView it meets, or null if
     * there is none. The loop condition stops at once for views that are not groups.
     */
    private static SearchView findSearchView(View view) {
        if (view instanceof SearchView) {
            return (SearchView) view;
        }
        for (int i = 0; view instanceof android.view.ViewGroup && i < ((android.view.ViewGroup) view).getChildCount(); i++) {
            SearchView found = findSearchView(((android.view.ViewGroup) view).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** Types the query into the action bar's search and submits it. */
    private void search(String query) {
        // Drains queued main-thread work first, so earlier loading and menu setup have run before
        // the search view is expanded.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        directory.expandSearchView();
        // Passing true submits the query, as pressing the search key would. Pending fragment
        // transactions then run, so a list changed by the search is in place before callers look
        // it up.
        findSearchView(directory.getWindow().getDecorView()).setQuery(query, true);
        directory.getSupportFragmentManager().executePendingTransactions();
    }

    /**
     * Stores the event in the local database flagged as downloaded. Tests call it before open(),
     * so the directory sees it on its first load.
     */
    private static Event downloaded(String json) throws Exception {
        Event event = Event.fromJSON(new JSONObject(q(json)));
        event.setDownloaded(true);
        event.save();
        return event;
    }

    @Test
    public void theListsPageThroughTheServersEventsAndSearchNarrowsThem() throws Exception {
        open();
        // hasMore must also be false, so this wait covers every page having arrived. The hidden
        // event is missing from this list.
        waitForNames("Alpha Fair", "Beta Forum", "Gamma Days", "Delta Week", "Secret Summit");
        assertEquals("Download", ((TextView) row("Alpha Fair").findViewById(R.id.event_row_status)).getText().toString());
        assertEquals("Locked", ((TextView) row("Secret Summit").findViewById(R.id.event_row_status)).getText().toString());

        // A lower-case part of its name is enough to find the hidden event through search.
        search("gala");
        waitForNames("Hidden Gala");
        // A query that matches nothing waits for an empty list; the empty view and its title are
        // then checked.
        search("nothing like it");
        waitForNames();
        View empty = list().getView().findViewById(R.id.empty_list_view);
        assertEquals(View.VISIBLE, empty.getVisibility());
        assertEquals("No events found", ((TextView) empty.findViewById(R.id.empty_list_title)).getText().toString());

        // closing the search shows the whole list again, here of past events
        directory.getWindow().getDecorView().dispatchKeyEvent(new android.view.KeyEvent(android.view.KeyEvent.ACTION_DOWN, android.view.KeyEvent.KEYCODE_BACK));
        // The down and up pair makes one Back press. Back must collapse the search view without
        // leaving the activity, which the next assertion checks.
        directory.getWindow().getDecorView().dispatchKeyEvent(new android.view.KeyEvent(android.view.KeyEvent.ACTION_UP, android.view.KeyEvent.KEYCODE_BACK));
        assertFalse(directory.getSearchParcel().isSearchExpanded());
        ((android.support.design.widget.TabLayout) directory.findViewById(R.id.event_directory_tabs)).getTabAt(1).select();
        // Running pending transactions applies any fragment change caused by the tab before list()
        // is called in the wait.
        directory.getSupportFragmentManager().executePendingTransactions();
        // The hidden earlier event is left out here as well.
        waitForNames("Old Fair");
    }

    @Test
    public void tappingAnEventDownloadsItOrOpensItWhenDownloaded() throws Exception {
        // Stored as downloaded before the directory opens, so its row is expected to read Open
        // instead of Download.
        downloaded("{'oid':'e2','name':'Beta Forum','type':'public','published':true,'start_date':'2031-06-02T09:00:00','end_date':'2031-06-02T18:00:00'}");
        open();
        waitForNames("Alpha Fair", "Beta Forum", "Gamma Days", "Delta Week", "Secret Summit");
        // The Open status can arrive after the names, so it is polled on its own.
        waitFor(() -> "Open".equals(((TextView) row("Beta Forum").findViewById(R.id.event_row_status)).getText().toString()));

        // The click goes to the swipe_content view inside the row, not to the row's root view.
        row("Alpha Fair").findViewById(R.id.swipe_content).performClick();
        Intent download = shadowOf(directory).getNextStartedActivity();
        assertEquals(EventDownloadingActivity.class.getName(), download.getComponent().getClassName());
        // An event that is not downloaded starts the download activity, with the server info URL
        // for its oid as an extra.
        assertEquals("https://events.eventdirectory.example/api/client/events/e1/info", download.getStringExtra("directoryInfoUrl"));

        row("Beta Forum").findViewById(R.id.swipe_content).performClick();
        Intent opening = shadowOf(directory).getNextStartedActivity();
        assertEquals(EventOpeningActivity.class.getName(), opening.getComponent().getClassName());
        // A downloaded event opens locally instead, identified only by its oid.
        assertEquals("e2", opening.getStringExtra("eventOid"));
    }

    @Test
    public void aLockedEventNeedsItsCode() throws Exception {
        open();
        // Searching by the exact short code finds the locked event and unlocks it. The tap then
        // starts a download whose info URL carries the short code and the event secret as query
        // parameters.
        search("SUMMIT7");
        waitForNames("Secret Summit");
        row("Secret Summit").findViewById(R.id.swipe_content).performClick();
        // The start can follow a server round trip, so it is polled.
        waitFor(() -> shadowOf(directory).peekNextStartedActivity() != null);
        Uri info = Uri.parse(shadowOf(directory).getNextStartedActivity().getStringExtra("directoryInfoUrl"));
        assertEquals("SUMMIT7", info.getQueryParameter("short_code"));
        assertEquals("s3cret", info.getQueryParameter("event_secret"));

        // Found by name instead, the event has no code attached. The tap shows the access dialog
        // and starts no activity.
        search("summit");
        waitForNames("Secret Summit");
        row("Secret Summit").findViewById(R.id.swipe_content).performClick();
        waitFor(() -> directory.getSupportFragmentManager().getFragments().stream().anyMatch(f -> f instanceof CheckEventAccessDialog));
        assertTrue(shadowOf(directory).peekNextStartedActivity() == null);

        // a refusal that comes after the user left the directory (Home, then Back) shows nothing
        row("Secret Summit").findViewById(R.id.swipe_content).performClick();
        // The tap's access check is left pending while the activity is paused and stopped. There
        // is no assertion: the check is that the late answer, handled after resume, throws
        // nothing.
        controller.pause().stop();
        idleForASecond();
        controller.start().resume();
        row("Secret Summit").findViewById(R.id.swipe_content).performClick();
        // Second case: the activity is fully destroyed while a check is still pending.
        controller.pause().stop().destroy();
        idleForASecond();
    }

    /**
     * Advances the paused main looper in 10 ms steps and also sleeps for real, 100 × 10 ms, about
     * one second in all. This gives both posted callbacks and work on other threads time to
     * finish.
     */
    private static void idleForASecond() throws InterruptedException {
        for (int i = 0; i < 100; i++) {
            shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(10));
            Thread.sleep(10);
        }
    }

    @Test
    public void offlineOnlyDownloadedEventsShowUnderTheOfflineHeader() throws Exception {
        downloaded("{'oid':'e3','name':'Gamma Days','type':'public','published':true,'start_date':'2031-06-03T09:00:00','end_date':'2031-06-03T18:00:00'}");
        // With no active network the directory treats the device as offline and lists only the
        // stored downloaded event.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        open();
        waitForNames("Gamma Days");
        // Exactly one item decoration is expected, the offline header drawn over the list.
        assertEquals(1, list().getRecyclerView().getItemDecorationCount());
    }

    @Test
    public void aDownloadedHiddenEventIsFoundOnceAndDeletingItRemovesItFromTheDeviceAndTheList() throws Exception {
        // Two hidden events are stored as downloaded: a later one and an earlier one.
        downloaded("{'oid':'e6','name':'Hidden Gala','type':'hidden','is_hidden':true,'published':true,'start_date':'2031-06-06T09:00:00','end_date':'2031-06-06T18:00:00'}");
        downloaded("{'oid':'p2','name':'Hidden Ball','type':'hidden','is_hidden':true,'published':true,'start_date':'2020-04-01T09:00:00','end_date':'2020-04-01T18:00:00'}");
        open();
        // Unlike in the first test, the downloaded hidden later event joins the unsearched list as
        // a sixth name.
        waitForNames("Alpha Fair", "Beta Forum", "Gamma Days", "Delta Week", "Secret Summit", "Hidden Gala");
        // the server finds it too, and it is listed once
        search("gala");
        // A single name shows that the stored copy and the server's search hit are merged into one
        // row.
        waitForNames("Hidden Gala");

        // Delete opens a confirmation dialog fragment. Pending transactions run so it can be found
        // by its tag.
        row("Hidden Gala").findViewById(R.id.event_row_delete).performClick();
        directory.getSupportFragmentManager().executePendingTransactions();
        EventDeletionConfirmDialog dialog = (EventDeletionConfirmDialog) directory.getSupportFragmentManager().findFragmentByTag(EventDeletionConfirmDialog.TAG);
        assertNotNull(dialog);
        ((AlertDialog) dialog.getDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitForNames();
        assertFalse(Event.<Event>findFirstByOid(Event.class, "e6").isDownloaded());

        // a past one, too, is listed once
        ((android.support.design.widget.TabLayout) directory.findViewById(R.id.event_directory_tabs)).getTabAt(1).select();
        search("ball");
        waitForNames("Hidden Ball");
    }
}
