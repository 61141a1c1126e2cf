package com.pelnenix.bearing.client.eventguide.controller;

import android.content.Intent;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.Parcel;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.eventguide.detail.DetailActivity;
import com.pelnenix.bearing.client.eventguide.list.PositionTracker;
import com.pelnenix.bearing.client.model.Bookmark;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.util.db.EventContentProvider;
import com.pelnenix.bearing.client.navigation.access.IntentBuilder;
import com.pelnenix.bearing.client.eventguide.list.multilevel.JavaScriptListQueryCursorModel;
import com.pelnenix.bearing.testing.AppTest;
import com.pelnenix.bearing.widget.GuideActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class MultilevelListTest extends AppTest {
    /**
     * Tag t3 is on no activity and s5 has no tags, so the topic level is expected to show only
     * Maritime and Trade. All five activities start on the same day, which gives the day list five
     * rows to page through.
     */
    private static final String CONTENT = "{'tags':[{'oid':'t1','name':'Maritime'},{'oid':'t2','name':'Trade'},{'oid':'t3','name':'Unused'}],"
            + "'activities':["
            + "{'oid':'s1','name':'Opening Keynote','start_datetime':'2031-05-12T09:00:00','location_name':'Main Hall','tag_oids':['t1']},"
            + "{'oid':'s2','name':'Keynote Q&A','start_datetime':'2031-05-12T10:00:00','tag_oids':['t1']},"
            + "{'oid':'s3','name':'Harbour Walk','start_datetime':'2031-05-12T11:00:00','tag_oids':['t1','t2']},"
            + "{'oid':'s4','name':'Trade Lunch','start_datetime':'2031-05-12T12:00:00','tag_oids':['t2']},"
            + "{'oid':'s5','name':'Closing','start_datetime':'2031-05-12T17:00:00'}]}";

    /**
     * IntentBuilder turns the nx URL into an intent, and setup runs create, start and resume, so
     * the center fragment exists before list is called on the result.
     */
    private static GuideActivity open(String url) {
        Intent intent = new IntentBuilder().buildBaseActivityIntentFromNxUrl(org.robolectric.RuntimeEnvironment.getApplication(), url);
        return Robolectric.buildActivity(GuideActivity.class, intent).setup().get();
    }

    private static ListView list(GuideActivity activity) {
        // The cast holds only when the center fragment is a MultilevelListFragment; any other
        // screen fails here with a ClassCastException.
        return ((MultilevelListFragment) activity.getSupportFragmentManager().findFragmentByTag("centerFragment")).getListView();
    }

    private static List<String> titles(GuideActivity activity) {
        List<String> titles = new ArrayList<>();
        ListView list = list(activity);
        // Only JSONObject items are counted, so rows of any other item type are skipped; an item
        // with no "title" key adds an empty string through optString.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (list.getAdapter().getItem(i) instanceof JSONObject) {
                titles.add(((JSONObject) list.getAdapter().getItem(i)).optString("title"));
            }
        }
        return titles;
    }

    private static View row(GuideActivity activity, int position) {
        ListView list = list(activity);
        // Passing no convertView builds a fresh row, so the view reflects the adapter's current
        // data rather than a recycled row.
        return list.getAdapter().getView(position, null, list);
    }

    @Test
    public void aListOpensItsNextLevelAndItsItems() throws Exception {
        downloadedEvent("{'oid':'e1','name':'Harbour Expo'}", CONTENT);
        GuideActivity topics = open("nx://multilevelList/?listName=ScheduleByTopic&listLevel=1");
        // Loading is asynchronous, so the test polls until the level shows exactly the two tags
        // that have activities.
        waitFor(() -> titles(topics).equals(Arrays.asList("Maritime", "Trade")));

        // Row 0 is Maritime (t1), and the click is expected to start the next level with tag_oid
        // t1.
        list(topics).performItemClick(row(topics, 0), 0, 0);
        Intent next = shadowOf(topics).getNextStartedActivity();
        assertEquals("t1", next.getStringExtra("tag_oid"));
        // Robolectric only records started activities, so the test builds the next level by hand
        // from the captured intent.
        GuideActivity sessions = Robolectric.buildActivity(GuideActivity.class, next).setup().get();
        // The t1 level keeps the three activities tagged t1 in start order; s3 carries both t1 and
        // t2.
        waitFor(() -> titles(sessions).equals(Arrays.asList("Opening Keynote", "Keynote Q&A", "Harbour Walk")));
        // Only s1 has a location_name, and it appears as the first row's subtitle.
        assertEquals("Main Hall", ((TextView) row(sessions, 0).findViewById(R.id.list_item_subtitle)).getText().toString());

        // Position 2 is Harbour Walk (s3). A click on this leaf level opens DetailActivity with
        // the activity's oid.
        list(sessions).performItemClick(row(sessions, 2), 2, 2);
        Intent detail = shadowOf(sessions).getNextStartedActivity();
        assertEquals(DetailActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals("s3", detail.getStringExtra("oid"));
    }

    @Test
    public void theSearchViewFiltersTheLevelAndClosingItRestoresIt() throws Exception {
        downloadedEvent("{'oid':'e1','name':'Harbour Expo'}", CONTENT);
        GuideActivity sessions = open("nx://multilevelList/?listName=ScheduleByTopic&listLevel=2&tag_oid=t1");
        waitFor(() -> titles(sessions).size() == 3);
        // Idling the main looper lets the toolbar menu be built before item 0 is read as the
        // search item.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        MenuItem search = ((Toolbar) sessions.findViewById(android.support.v7.appcompat.R.id.action_bar)).getMenu().getItem(0);
        search.expandActionView();
        SearchView searchView = (SearchView) search.getActionView();
        // Submitting "keynote" keeps the two titles that contain the word, although their case
        // differs.
        searchView.setQuery("keynote", true);
        waitFor(() -> titles(sessions).equals(Arrays.asList("Opening Keynote", "Keynote Q&A")));
        // A query that matches nothing leaves no JSONObject rows at all.
        searchView.setQuery("nothing", true);
        waitFor(() -> titles(sessions).isEmpty());
        // Collapsing the action view clears the filter, and all three rows come back.
        search.collapseActionView();
        waitFor(() -> titles(sessions).size() == 3);
    }

    @Test
    public void aLongListIsPagedToItsEnd() throws Exception {
        downloadedEvent("{'oid':'e1','name':'Harbour Expo'}", CONTENT);
        // queryPageSize=2 makes the loader fetch the day's five activities two at a time.
        GuideActivity day = open("nx://multilevelList/?listName=ScheduleByDay&listLevel=2&day=2031-05-12&queryPageSize=2");
        waitFor(() -> titles(day).size() == 5);
        // After the last page the adapter holds exactly the five items, with no extra row left
        // over.
        assertEquals(5, list(day).getAdapter().getCount());

        // the loader pages from the first model, which stays on screen until the next is shown
        JavaScriptListQueryCursorModel first = (JavaScriptListQueryCursorModel) new JavaScriptListQueryCursorModel(
                Uri.parse("nx://multilevelList/?listName=ScheduleByDay&listLevel=2&day=2031-05-12&queryPageSize=2"), null).cleanDuplicate();
        // The first page holds 2 rows, and its next page holds 4: the first two plus two more.
        assertEquals(4, ((JavaScriptListQueryCursorModel) first.getNextPage()).getCount());
        // The first model keeps its own count of 2, so getNextPage returns a new model rather than
        // growing this one.
        assertEquals(2, first.getCount());
        // A second call on the same first model reaches 5, the single row left on the last page,
        // so the model remembers how far it has paged.
        assertEquals(5, ((JavaScriptListQueryCursorModel) first.getNextPage()).getCount());
    }

    @Test
    public void aSessionBookmarkedFromTheListIsUnbookmarkedFromItsDetail() throws Exception {
        downloadedEvent("{'oid':'e1','name':'Harbour Expo'}", CONTENT);
        // Tag t2 covers s3 and s4 in start order, so row 1 is Trade Lunch (s4).
        GuideActivity sessions = open("nx://multilevelList/?listName=ScheduleByTopic&listLevel=2&tag_oid=t2");
        waitFor(() -> titles(sessions).size() == 2);
        ImageButton bookmark = (ImageButton) row(sessions, 1).findViewById(R.id.list_item_bookmark);
        // The click selects the button at once and stores the bookmark, with no wait needed.
        bookmark.performClick();
        assertTrue(bookmark.isSelected());
        assertTrue(Bookmark.isBookmark("activities", "s4"));

        DetailActivity detail = Robolectric.buildActivity(DetailActivity.class,
                new IntentBuilder().buildBaseActivityIntentFromNxUrl(app, "nx://detail?tableName=activities&oid=s4")).setup().get();
        // The setting is saved after the detail is built but before its bookmark button is
        // clicked.
        com.pelnenix.bearing.client.model.AppSetting.saveSettingValueForName("true", "loginToSyncBookmarks");
        ViewGroup list = (ViewGroup) detail.findViewById(R.id.view_detail_main_recyclerview);
        android.support.v7.widget.RecyclerView.Adapter adapter = ((android.support.v7.widget.RecyclerView) list).getAdapter();
        // The first item's holder is created and bound directly through the adapter, and the
        // bookmark button is read from that holder.
        android.support.v7.widget.RecyclerView.ViewHolder main = adapter.createViewHolder(list, adapter.getItemViewType(0));
        adapter.bindViewHolder(main, 0);
        assertTrue(main.itemView.findViewById(R.id.session_main_bookmark).isSelected());
        main.itemView.findViewById(R.id.session_main_bookmark).performClick();
        waitFor(() -> !Bookmark.isBookmark("activities", "s4"));
        // Unbookmarking from the detail reaches storage and then the list; row rebuilds the view
        // from current data each time it polls.
        waitFor(() -> !((ImageButton) row(sessions, 1).findViewById(R.id.list_item_bookmark)).isSelected());

        // bookmarked again from the list, while the detail still shows it unbookmarked: the
        // detail's Bookmark keeps it bookmarked, and the session tracks hear of it
        row(sessions, 1).findViewById(R.id.list_item_bookmark).performClick();
        assertTrue(Bookmark.isBookmark("activities", "s4"));
        adapter.bindViewHolder(main, 0);
        assertFalse(main.itemView.findViewById(R.id.session_main_bookmark).isSelected());
        AtomicBoolean told = new AtomicBoolean();
        // notifyForDescendants is false, so the observer hears only changes to the exact
        // activity-tracks list URI of the selected event.
        app.getContentResolver().registerContentObserver(EventContentProvider.buildListUri(Event.getSelectedEvent(), "activity-tracks").build(),
                false, new ContentObserver(null) {
                    @Override
                    public void onChange(boolean selfChange) {
                        told.set(true);
                    }
                });
        // The detail still shows the session as unbookmarked, so this click goes to its Bookmark,
        // which keeps the bookmark and signals the tracks URI.
        main.itemView.findViewById(R.id.session_main_bookmark).performClick();
        waitFor(told::get);
        assertTrue(Bookmark.isBookmark("activities", "s4"));
    }

    @Test
    public void aPositionTrackerKeepsItsRowsAcrossAParcel() {
        PositionTracker tracker = new PositionTracker();
        // The rows are added in order: a header holding 7, a data row holding 3 and a placeholder
        // holding 1.
        tracker.addHeader(7);
        tracker.addData(3);
        tracker.addPlaceHolder(1);
        Parcel parcel = Parcel.obtain();
        tracker.writeToParcel(parcel, 0);
        // Rewinding to position 0 is needed before reading; otherwise createFromParcel would start
        // reading at the end of what was written.
        parcel.setDataPosition(0);
        PositionTracker copy = PositionTracker.CREATOR.createFromParcel(parcel);
        assertEquals(3, copy.size());
        assertTrue(copy.isHeader(0));
        assertEquals(7, copy.getHeaderPositionAt(0));
        assertTrue(copy.isData(1));
        assertEquals(3, copy.get(1));
        assertTrue(copy.isPlaceHolder(2));
        // Each kind is counted separately, so one header and one data row are counted out of three
        // rows.
        assertEquals(1, copy.getHeaderCount());
        assertEquals(1, copy.getDataCount());
        assertFalse(copy.isHeader(1));
    }
}
