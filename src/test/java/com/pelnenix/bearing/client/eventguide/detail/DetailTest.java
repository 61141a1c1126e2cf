/*
 * Opens DetailActivity for sessions and pages of a downloaded event and checks the sections,
 * buttons, reminders, live Q&A and photos it shows. rows, openDetail, signIn, standIn and waitFor
 * come from AppTest. This file adds text collection over the visible rows, dialog helpers, and
 * clockTo, which idles the main looper forward to a local time. Tests that need a server start one
 * with standIn, and stopServer stops it after each test. Tests that use alarms turn on
 * auto-scheduling, and stopAlarms turns it off again.
 */
package com.pelnenix.bearing.client.eventguide.detail;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.model.Bookmark;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.model.Reminder;
import com.pelnenix.bearing.client.model.Session;
import com.pelnenix.bearing.client.model.SyncObject;
import com.pelnenix.bearing.testing.AppTest;
import com.pelnenix.util.date.DateUtility;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.ArrayList;
import java.util.List;

import standin.StandInServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class DetailTest extends AppTest {
    /**
     * The single account used both by the server and by signIn.
     */
    static final String USERS = "[{'ident':'ann','email':'ann@mail.example','password':'pw','first_name':'Ann','last_name':'Lee'}]";
    static final String EVENT = "{'oid':'e1','name':'Harbour Expo','short_name':'harbour','features':['poll','survey','external_sharing'],"
            + "'all_social_enabled':true,'my_stuff_enabled':true,'session_scheduling_enabled':true}";
    /**
     * s1 is linked to most tables: track tr1, presenter p1, tag t1, poll v1 through activity_oid,
     * survey v2 through the tag name, assets a1 and a2, child session s2 and related session s3.
     * Page g1 has its own document a3 and image a4, so the page test can check that it shows only
     * those.
     */
    static final String CONTENT = "{'activities':["
            + "{'oid':'s1','name':'Opening Keynote','session_description':'The year ahead.','start_datetime':'2031-05-12T09:30:00',"
            + " 'end_datetime':'2031-05-12T10:30:00','location_name':'Main Hall','track_oid':'tr1','tag_oids':['t1'],'related_session_oids':['s3']},"
            + "{'oid':'s2','name':'Keynote Q&A','parent_session_oid':'s1','start_datetime':'2031-05-12T10:30:00'},"
            + "{'oid':'s3','name':'Harbour Walk','start_datetime':'2031-05-12T14:00:00'}],"
            + "'tracks':[{'oid':'tr1','name':'Future','color':'#2E7D32'}],"
            + "'presenters':[{'oid':'p1','first_name':'Rita','last_name':'Moss','title':'Harbour Master','activity_oids':['s1']}],"
            + "'tags':[{'oid':'t1','name':'Maritime'}],"
            + "'surveys':[{'oid':'v1','name':'Keynote poll','survey_type':'polling','activity_oid':'s1'},"
            + "           {'oid':'v2','name':'Maritime survey','survey_type':'standard','tag_name':'Maritime'}],"
            + "'assets':[{'oid':'a1','asset_type':'DOCUMENT','name':'Slides','asset_url':'https://harbour.example/slides.pdf','entity_table_name':'activities','entity_record_oid':'s1'},"
            + "          {'oid':'a2','asset_type':'IMAGE_DETAIL','asset_url':'https://harbour.example/stage.jpg','entity_table_name':'activities','entity_record_oid':'s1'},"
            + "          {'oid':'a3','asset_type':'DOCUMENT','name':'Map','asset_url':'https://harbour.example/map.pdf','entity_table_name':'pages','entity_record_oid':'g1'},"
            + "          {'oid':'a4','asset_type':'IMAGE_DETAIL','asset_url':'https://harbour.example/quay.jpg','entity_table_name':'pages','entity_record_oid':'g1'}],"
            + "'pages':[{'oid':'g1','name':'Getting There','description':'By ferry or tram.','tag_oids':['t1']}]}";

    @After
    public void stopServer() {
        StandInServer.stop();
    }

    /** The row under a section's header. */
    static View rowAfter(DetailActivity detail, String header) {
        List<View> rows = rows(detail);
        // The loop stops one row short of the end, because a header needs a row after it.
        for (int i = 0; i < rows.size() - 1; i++) {
            List<String> texts = new ArrayList<>();
            collect(rows.get(i), texts);
            // A header row is one whose only visible text equals the name exactly, so a row that
            // has more text never matches.
            if (texts.equals(java.util.Collections.singletonList(header))) {
                return rows.get(i + 1);
            }
        }
        throw new AssertionError("no section " + header);
    }

    /** The texts shown on the detail's rows, in order. */
    static List<String> texts(DetailActivity detail) {
        List<String> texts = new ArrayList<>();
        for (View row : rows(detail)) {
            collect(row, texts);
        }
        return texts;
    }

    private static void collect(View view, List<String> texts) {
        // A view that is not visible is skipped together with all of its children.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Button is excluded although it extends TextView, so button labels never count; empty
        // texts are also skipped.
        if (view instanceof TextView && !(view instanceof android.widget.Button) && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        // The recursion is depth-first in child order, so the texts come out in screen order.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            collect(((ViewGroup) view).getChildAt(i), texts);
        }
    }

    @Test
    public void aSessionShowsTheSectionsItsEventDatabaseHolds() throws Exception {
        downloadedEvent(EVENT, CONTENT);
        DetailActivity detail = openDetail("nx://detail?tableName=activities&oid=s1");
        assertEquals("Opening Keynote", detail.getTitle().toString());
        List<String> texts = texts(detail);
        // The expected headings and contents follow from CONTENT: the track name, location,
        // presenter, poll, tagged survey, subsession s2, photo a2, related s3, document a1 and the
        // tag.
        for (String text : new String[]{"Future", "Main Hall", "Description", "The year ahead.", "Presenters", "Rita Moss", "Harbour Master",
                "Live Polls", "Keynote poll", "Surveys", "Maritime survey", "Subsessions", "Keynote Q&A", "Photos", "Related Sessions",
                "Harbour Walk", "Documents", "Slides", "Topics", "Maritime"}) {
            assertTrue(text + " in " + texts, texts.contains(text));
        }
        // Beyond being present, these sections must keep this order.
        assertTrue(texts.indexOf("Description") < texts.indexOf("Presenters"));
        assertTrue(texts.indexOf("Documents") < texts.indexOf("Topics"));
    }

    /**
     * The live_qa entry exists only for s1, where it is enabled, active and names the one user as
     * a moderator.
     */
    private static final String STAND_IN_EVENTS = "[{'oid':'e1','name':'Harbour Expo','live_qa':{'s1':{'enabled':true,'active':true,"
            + "'moderators':['ann'],'questions':['Will the ferry run late?']}}}]";

    private static View button(DetailActivity detail, int id) {
        // The session's action buttons are looked up in the first row.
        return rows(detail).get(0).findViewById(id);
    }

    private static android.support.v4.app.Fragment page(DetailActivity detail) {
        return detail.getSupportFragmentManager().findFragmentByTag("centerFragment");
    }

    private static void clickDialogItem(android.support.v4.app.DialogFragment dialog, int item) {
        android.widget.ListView list = ((android.support.v7.app.AlertDialog) dialog.getDialog()).getListView();
        list.performItemClick(list.getAdapter().getView(item, null, list), item, item);
    }

    /** Chooses the reminder dialog's item (0: none, 2: 15 minutes before) from the session's button. */
    private static void remind(DetailActivity detail, int item) {
        button(detail, R.id.session_main_reminder).performClick();
        // Pending transactions are run so the reminder dialog fragment can be found by its tag.
        detail.getSupportFragmentManager().executePendingTransactions();
        clickDialogItem((android.support.v4.app.DialogFragment) detail.getSupportFragmentManager().findFragmentByTag("SESSION_DETAIL_REMINDER_DIALOG_TAG"), item);
    }

    /** Moves the device's clock on to a local time, running what falls due on the way. */
    private static void clockTo(String localTime) {
        long now = org.robolectric.shadows.ShadowSystem.currentTimeMillis();
        // The step is the gap between the Robolectric clock's current time and the target time, so
        // each call moves the clock on only by the difference, and alarms that fall due on the way
        // fire.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(DateUtility.stringToDate(localTime).getTime() - now));
    }

    private List<Notification> notifications() {
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
    }

    @After
    public void stopAlarms() {
        // Auto-scheduling is static state, so it is switched off after each test to keep it from
        // leaking into the next one.
        ShadowAlarmManager.setAutoSchedule(false);
    }

    @Test
    public void aReminderFiresAtTheSessionsStartLessItsMinutesAndItsTapOpensTheSession() throws Exception {
        ShadowAlarmManager.setAutoSchedule(true);
        downloadedEvent(EVENT, CONTENT);
        // s1 starts at 09:30 and item 2 is 15 minutes before, so the alarm is due at 09:15.
        remind(openDetail("nx://detail?tableName=activities&oid=s1"), 2);
        clockTo("2031-05-12T09:14:00");
        // At 09:14 the alarm is still a minute away.
        assertTrue(notifications().isEmpty());
        clockTo("2031-05-12T09:16:00");
        assertEquals("Opening Keynote", shadowOf(notifications().get(0)).getContentText());

        // Sending the notification's content intent and idling starts DetailActivity for the same
        // session.
        notifications().get(0).contentIntent.send();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        DetailActivity detail = Robolectric.buildActivity(DetailActivity.class, shadowOf(app).getNextStartedActivity()).setup().get();
        assertEquals("Opening Keynote", detail.getTitle().toString());
    }

    @Test
    public void aRemovedReminderAndOneOfASessionDeletedOnTheServerNeverFire() throws Exception {
        ShadowAlarmManager.setAutoSchedule(true);
        // The server holds the same content as the device, so a later sync can remove s3.
        StandInServer server = standIn(USERS, "[{'oid':'e1','name':'Harbour Expo','content':{'tables':" + CONTENT + "}}]");
        downloadedEvent(EVENT, CONTENT);
        DetailActivity keynote = openDetail("nx://detail?tableName=activities&oid=s1");
        remind(keynote, 2);
        // Choosing item 0 removes the s1 reminder set just before.
        remind(keynote, 0);
        // s3 starts at 14:00, so its reminder would be due at 13:45.
        remind(openDetail("nx://detail?tableName=activities&oid=s3"), 2);
        server.deleteContent("e1", "activities", "s3");
        openGuide();
        // Opening the guide triggers a sync; the wait lasts until syncing ends and s3 is gone
        // locally.
        waitFor(() -> !syncing() && SyncObject.findFirstByOid(Session.class, "s3") == null);
        // 15:00 is past both reminder times, so no notification shows that either reminder is
        // left.
        clockTo("2031-05-12T15:00:00");
        assertTrue(notifications().isEmpty());
    }

    @Test
    public void theSessionsButtonsBookmarkScheduleNoteRemindAndShare() throws Exception {
        StandInServer server = standIn(USERS, STAND_IN_EVENTS);
        downloadedEvent(EVENT, CONTENT);
        // Signing in makes the bookmark, schedule and note actions reach the server's per-user
        // collections.
        assertTrue(signIn("ann@mail.example", "pw", "e1"));
        DetailActivity detail = openDetail("nx://detail?tableName=activities&oid=s1");

        button(detail, R.id.session_main_bookmark).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        // The bookmark is stored locally at once, but reaches the server only asynchronously, so
        // both are polled.
        waitFor(() -> Bookmark.isBookmark("activities", "s1") && !server.collection("ann", "client/v3/user/events/e1/bookmarks").isEmpty());
        assertEquals("s1", server.collection("ann", "client/v3/user/events/e1/bookmarks").get(0).getString("entity_record_oid"));
        assertTrue(button(detail, R.id.session_main_bookmark).isSelected());

        button(detail, R.id.session_main_schedule).performClick();
        waitFor(() -> !server.collection("ann", "client/v3/user/events/e1/schedule_items").isEmpty());
        assertEquals("Opening Keynote", server.collection("ann", "client/v3/user/events/e1/schedule_items").get(0).getString("name"));
        // The schedule button's label switches once the item is stored.
        waitFor(() -> "Remove from My Schedule".equals(((TextView) button(detail, R.id.session_main_schedule)).getText().toString()));

        button(detail, R.id.session_main_notes).performClick();
        detail.getSupportFragmentManager().executePendingTransactions();
        android.support.v4.app.DialogFragment notes = (android.support.v4.app.DialogFragment) detail.getSupportFragmentManager().findFragmentByTag("DetailEditNotesFragment");
        ((TextView) notes.getDialog().findViewById(R.id.note_text)).setText("Ask about ferries");
        ((android.support.v7.app.AlertDialog) notes.getDialog()).getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> !server.collection("ann", "client/v3/user/events/e1/notes").isEmpty());
        assertEquals("Ask about ferries", server.collection("ann", "client/v3/user/events/e1/notes").get(0).getString("message"));

        remind(detail, 2);
        // Item 2 is stored as a 15-minute reminder for s1.
        assertEquals(Integer.valueOf(15), Reminder.reminderForRemindable(SyncObject.<Session>findFirstByOid(Session.class, "s1")).getMinutesBefore());
        assertTrue(button(detail, R.id.session_main_reminder).isSelected());

        page(detail).onOptionsItemSelected(new org.robolectric.fakes.RoboMenuItem(R.id.action_share));
        detail.getSupportFragmentManager().executePendingTransactions();
        // Item 1 of the share dialog is expected to be the email option; the started chooser
        // carries the email intent in EXTRA_INTENT.
        clickDialogItem((android.support.v4.app.DialogFragment) detail.getSupportFragmentManager().findFragmentByTag("alertDialog"), 1);
        Intent email = org.robolectric.Shadows.shadowOf(detail).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, email.getAction());
        assertEquals("From Harbour Expo", email.getStringExtra(Intent.EXTRA_SUBJECT));
        // The shared text is expected to contain the event's short_name as a path segment.
        assertTrue(email.getCharSequenceExtra(Intent.EXTRA_TEXT).toString().contains("/harbour/"));
    }

    @Test
    public void liveQaAndUserPhotosComeFromTheStandIn() throws Exception {
        StandInServer server = standIn(USERS, STAND_IN_EVENTS);
        downloadedEvent(EVENT, CONTENT);
        assertTrue(signIn("ann@mail.example", "pw", "e1"));
        // A user photo is posted for s1 before the detail opens, so the photo strip can pick it
        // up.
        postAsUser("client/v3/user/events/e1/photos", "{'photo':{'entity_type':'Activity','entity_oid':'s1','caption':'Stage'}}");

        DetailActivity detail = openDetail("nx://detail?tableName=activities&oid=s1");
        waitFor(() -> texts(detail).contains("Live Q&A"));
        View liveQa = rowAfter(detail, "Live Q&A");
        // The moderate button is visible because the signed-in user is listed as a moderator for
        // s1.
        assertEquals(View.VISIBLE, liveQa.findViewById(R.id.live_qa_moderate).getVisibility());
        liveQa.findViewById(R.id.live_qa_moderate).performClick();
        Intent moderate = org.robolectric.Shadows.shadowOf(detail).getNextStartedActivity();
        assertEquals("s1", moderate.getStringExtra("session_oid"));
        com.pelnenix.bearing.client.eventguide.detail.liveqa.SessionLiveQAModeratorAccessActivity moderator =
                Robolectric.buildActivity(com.pelnenix.bearing.client.eventguide.detail.liveqa.SessionLiveQAModeratorAccessActivity.class, moderate).setup().get();
        String loaded = org.robolectric.Shadows.shadowOf((android.webkit.WebView) moderator.findViewById(R.id.moderator_external_web_page)).getLastLoadedUrl();
        // The moderator page is loaded with a moderator_token query parameter for this event and
        // session.
        assertTrue(loaded, loaded.startsWith("https://liveqa.pelnenix.example/e1/questions/s1?moderator_token="));

        // The strip is expected to hold two photos: the image asset a2 and the posted user photo.
        waitFor(() -> ((ViewGroup) rowAfter(detail, "Photos").findViewById(R.id.detail_photos_strip)).getChildCount() == 2);

        DetailActivity other = openDetail("nx://detail?tableName=activities&oid=s3");
        // A wait for something to disappear would pass at once, so the test idles for a fixed time
        // before checking that s3 has no Live Q&A.
        shadowIdle();
        assertTrue(!texts(other).contains("Live Q&A"));
    }

    private static void shadowIdle() throws InterruptedException {
        // Fifty rounds of 10 ms on the looper plus 10 ms of real sleep give both posted tasks and
        // background threads about half a second to finish.
        for (int i = 0; i < 50; i++) {
            org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(10));
            Thread.sleep(10);
        }
    }

    /** Posts JSON to the hub as the signed-in user's device would. */
    private void postAsUser(String path, String json) throws Exception {
        // The URL is built from the proxy_server string plus the hub path, with the locally stored
        // access token as a query parameter.
        java.net.HttpURLConnection post = (java.net.HttpURLConnection) new java.net.URL("http://" + app.getString(R.string.proxy_server) + "/hub/" + path
                + "?access_token=" + com.pelnenix.bearing.client.account.AuthenticationHelper.getLocalAccessToken()).openConnection();
        post.setDoOutput(true);
        post.setRequestProperty("Content-Type", "application/json");
        // The body is written as UTF-8 after passing through AppTest's q.
        post.getOutputStream().write(q(json).getBytes(java.nio.charset.StandardCharsets.UTF_8));
        // Any status other than 200 fails the test.
        assertEquals(200, post.getResponseCode());
    }

    @Test
    public void aPageShowsItsSectionsWithItsOwnPhotos() throws Exception {
        downloadedEvent(EVENT, CONTENT);
        DetailActivity detail = openDetail("nx://detail?tableName=pages&oid=g1");
        List<String> texts = texts(detail);
        // The page shows only the sections it has data for, in this exact order, and its documents
        // come only from its own asset a3.
        assertEquals(java.util.Arrays.asList("Getting There", "By ferry or tram.", "Photos", "Documents", "Map", "Tags", "Maritime"), texts);
        ViewGroup strip = (ViewGroup) rows(detail).get(2).findViewById(R.id.detail_photos_strip);
        // The first photo in the strip is tagged with a4, the page's own image, not s1's a2.
        assertEquals("a4", strip.getChildAt(0).getTag(R.id.detail_photos_strip));
    }
}
