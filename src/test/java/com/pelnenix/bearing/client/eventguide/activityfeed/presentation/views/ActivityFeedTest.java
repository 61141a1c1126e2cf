/*
 * Exercises the event guide's activity feed. It covers the notifications page, fed from the local
 * content provider, and the comment list opened from a feed post, with paging, author links and
 * reporting. It also checks CommentListModel's fetch against server errors and a lost connection.
 * Each test saves the event with downloadedEvent first; where comments are needed it also starts a
 * StandInServer with USERS and FEED_EVENTS and signs in. Screens are reached through a
 * GuideActivity built from an nx URL, and its pages are found among the centre fragment's child
 * fragments.
 */
package com.pelnenix.bearing.client.eventguide.activityfeed.presentation.views;

import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Typeface;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.NoConnectionError;
import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.eventguide.activityfeed.presentation.models.CommentListModel;
import com.pelnenix.bearing.client.eventguide.model.CommentValuesModel;
import com.pelnenix.bearing.client.navigation.access.IntentBuilder;
import com.pelnenix.bearing.client.util.db.EventContentProvider;
import com.pelnenix.bearing.testing.AppTest;
import com.pelnenix.bearing.widget.GuideActivity;
import com.pelnenix.exception.CommentServerException;
import com.pelnenix.net.response.Result;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.List;

import standin.StandInServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ActivityFeedTest extends AppTest {
    /**
     * Two accounts: the first is the one signed in, the second wrote the post and the
     * even-numbered comments.
     */
    private static final String USERS = "[{'ident':'ann','email':'ann@mail.example','password':'pw','first_name':'Ann','last_name':'Lee'},"
            + "{'ident':'ben','email':'ben@mail.example','password':'pw','first_name':'Ben','last_name':'Ortiz'}]";
    private static final String EVENT = "{'oid':'e1','name':'Harbour Expo'}";
    /**
     * One post with seven comments. The comment list shows them as a page of five and then the
     * remaining two, and a model fetch returns the first five.
     */
    private static final String FEED_EVENTS = "[{'oid':'e1','name':'Harbour Expo','feed':[{'oid':'post1','user':'ben','body':'Welcome aboard!',"
            + "'created_at':'2031-05-11T19:00:00Z','comments':[{'oid':'c1','user':'ann','body':'Hello 1'},{'oid':'c2','user':'ben','body':'Hello 2'},"
            + "{'oid':'c3','user':'ann','body':'Hello 3'},{'oid':'c4','user':'ben','body':'Hello 4'},{'oid':'c5','user':'ann','body':'Hello 5'},"
            + "{'oid':'c6','user':'ben','body':'Hello 6'},{'oid':'c7','user':'ann','body':'Hello 7'}]}]}]";

    /**
     * Runs after every test, even one that already stopped the server itself.
     */
    @After
    public void stopServer() {
        StandInServer.stop();
    }

    /**
     * The nx URL is turned into the intent the app itself would build. setup() takes the guide
     * through create, start and resume.
     */
    private static ActivityController<GuideActivity> feed(String url) {
        Intent intent = new IntentBuilder().buildBaseActivityIntentFromNxUrl(org.robolectric.RuntimeEnvironment.getApplication(), url);
        return Robolectric.buildActivity(GuideActivity.class, intent).setup();
    }

    /**
     * Returns the first child of the centre fragment that is of the given type. If none matches,
     * it throws an AssertionError naming the type, so a missing page fails the test clearly.
     */
    private static <T extends Fragment> T page(GuideActivity guide, Class<T> type) {
        for (Fragment fragment : guide.getSupportFragmentManager().findFragmentByTag("centerFragment").getChildFragmentManager().getFragments()) {
            if (type.isInstance(fragment)) {
                return type.cast(fragment);
            }
        }
        throw new AssertionError("no " + type.getSimpleName());
    }

    /**
     * Writes the row straight through the content provider for event e1. No read value is set, so
     * the row counts as unread.
     */
    private void addNotification(String oid, String message, String publishedAt) {
        ContentValues values = new ContentValues();
        values.put("oid", oid);
        values.put("message", message);
        values.put("published_at", publishedAt);
        app.getContentResolver().insert(EventContentProvider.buildEntityUri("e1", "notifications").build(), values);
    }

    private int unread() {
        // ifnull also counts rows whose read column is null as unread, which covers freshly
        // inserted ones. try-with-resources closes the cursor.
        try (Cursor cursor = app.getContentResolver().query(EventContentProvider.buildEntityUri("e1", "notifications").build(),
                null, "ifnull(read, 0) = 0", null, null)) {
            return cursor.getCount();
        }
    }

    @Test
    public void theNotificationsListNewestFirstAndAreReadOnceLeft() throws Exception {
        downloadedEvent(EVENT, "{'notifications':[]}");
        // The fragment query parameter selects the notifications page, which must be index 1 of
        // the pager.
        ActivityController<GuideActivity> controller = feed("nx://eventCompass?fragment=notifications");
        GuideActivity guide = controller.get();
        // Idling the main looper lets the pager settle on the requested page before it is checked.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(1, ((ViewPager) guide.findViewById(R.id.activity_feed_pager)).getCurrentItem());
        NotificationsFragment notifications = page(guide, NotificationsFragment.class);
        assertEquals(View.VISIBLE, notifications.getView().findViewById(R.id.empty_list_view).getVisibility());
        assertEquals("No notifications", ((TextView) notifications.getView().findViewById(R.id.empty_list_title)).getText().toString());

        // Inserted out of time order: the one published latest is inserted second, yet it must be
        // bound first, so the list sorts by published_at, newest first.
        addNotification("n1", "Welcome", "2031-05-11T18:00:00Z");
        addNotification("n3", "Walk at the quay", "2031-05-12T13:45:00Z");
        addNotification("n2", "Keynote soon", "2031-05-12T09:00:00Z");
        RecyclerView list = notifications.getRecyclerView();
        // Polls until the provider's change has reached the adapter.
        waitFor(() -> list.getAdapter().getItemCount() == 3);
        RecyclerView.ViewHolder newest = list.getAdapter().createViewHolder(list, 0);
        list.getAdapter().bindViewHolder(newest, 0);
        TextView message = (TextView) newest.itemView.findViewById(R.id.notification_message);
        assertEquals("Walk at the quay", message.getText().toString());
        // Unread notifications are drawn in bold.
        assertEquals(Typeface.BOLD, message.getTypeface().getStyle());
        assertEquals(View.GONE, notifications.getView().findViewById(R.id.empty_list_view).getVisibility());

        // the user leaves the screen (Back), and the read mark is written only after it has gone
        PausedExecutorService background = new PausedExecutorService();
        ShadowPausedAsyncTask.overrideExecutor(background);
        try {
            controller.pause().stop().destroy();
            background.runAll();
        } finally {
            // Resetting in finally restores the normal executor even when the test fails, so later
            // tests are not affected.
            ShadowPausedAsyncTask.reset();
        }
        // All three inserted rows were marked read on leaving.
        assertEquals(0, unread());
    }

    @Test
    public void aPostsCommentsComeAPageAtATimeAndACommentCanBeReported() throws Exception {
        StandInServer server = standIn(USERS, FEED_EVENTS);
        downloadedEvent(EVENT, "{}");
        // signIn must report success before the feed opens.
        assertTrue(signIn("ann@mail.example", "pw", "e1"));
        GuideActivity guide = feed("nx://eventCompass").get();
        ListView posts = page(guide, ActivityFeedTabsFragment.FeedFragment.class).getListView();
        waitFor(() -> posts.getAdapter().getCount() == 1);
        // performItemClick needs a row view, so one is built from the adapter for position 0.
        posts.performItemClick(posts.getAdapter().getView(0, null, posts), 0, 0);
        // The click only records the start intent; the test builds the CommentListActivity from
        // that intent itself.
        CommentListActivity comments = Robolectric.buildActivity(CommentListActivity.class, shadowOf(guide).getNextStartedActivity()).setup().get();
        ListView list = (ListView) comments.findViewById(R.id.comment_list);
        View more = comments.findViewById(R.id.comment_list_more);
        // The first page holds five comments with the more button visible. Clicking it loads the
        // other two and hides the button.
        waitFor(() -> list.getAdapter().getCount() == 5 && more.getVisibility() == View.VISIBLE);
        more.performClick();
        waitFor(() -> list.getAdapter().getCount() == 7);
        assertEquals(View.GONE, more.getVisibility());

        // Position 1 holds the second comment, written by the second account.
        View card = list.getAdapter().getView(1, null, list);
        assertEquals("Ben Ortiz", ((TextView) card.findViewById(R.id.cc_social_feed_attendee_name)).getText().toString());
        assertEquals("Hello 2", ((TextView) card.findViewById(R.id.cc_social_feed_caption)).getText().toString());
        card.findViewById(R.id.cc_social_feed_attendee_name).performClick();
        Intent profile = shadowOf(comments).getNextStartedActivity();
        // The data string doubles as the failure message. The profile link must end in the event's
        // attendee path for the author's ident.
        assertTrue(profile.getDataString(), profile.getDataString().endsWith("/events/e1/attendees/ben"));
        card.findViewById(R.id.cc_social_feed_post_options_menu).performClick();
        // The options click is expected to send a report, which the server records, so its report
        // list is polled.
        waitFor(() -> !server.reports().isEmpty());
        assertEquals("c2", server.reports().get(0).getString("oid"));
        assertEquals("typeComment", server.reports().get(0).getString("type"));
    }

    /**
     * Returns the comment list or the caught exception, so callers can assert on either with
     * instanceof. Other exception types still propagate and fail the test.
     */
    private static Object fetch(CommentListModel model, String url, CommentValuesModel values) {
        try {
            return model.fetchComments(url, values);
        } catch (CommentServerException | NoConnectionError e) {
            return e;
        }
    }

    @Test
    public void commentsReportServerErrorsAndNoConnection() throws Exception {
        standIn(USERS, FEED_EVENTS);
        downloadedEvent(EVENT, "{}");
        assertTrue(signIn("ann@mail.example", "pw", "e1"));
        CommentListModel model = new CommentListModel();
        CommentValuesModel values = new CommentValuesModel(new Result("{'oid':'post1'}"));
        String hub = "https://hub.pelnenix.example/client/v3/";

        // Values built on a null result make the fetch end in a CommentServerException.
        assertTrue(fetch(model, hub + "user/events/e1/shares/post1/comments", new CommentValuesModel(null)) instanceof CommentServerException);
        Object missing = fetch(model, hub + "missing", values);
        // An unknown path gives 404, which the exception exposes as its status code.
        assertEquals(404, ((CommentServerException) missing).getStatusCode());
        // A valid fetch returns the first page, five of the seven comments.
        assertEquals(5, ((List<?>) fetch(model, hub + "user/events/e1/shares/post1/comments", values)).size());
        // Once the server is stopped, the same fetch fails with Volley's NoConnectionError instead
        // of a server exception.
        StandInServer.stop();
        assertTrue(fetch(model, hub + "user/events/e1/shares/post1/comments", values) instanceof NoConnectionError);
    }
}
