/*
 * Exercises the personal schedule against a StandInServer. Most tests first call signedIn, which
 * signs Ann in to event e1 with the CONTENT tables already stored locally. Each test then drives a
 * handler or an activity and polls the server's per-user collections through stored until the
 * local change shows up. The hub handler test sends a create and an update online, then makes a
 * delete offline that is queued and replayed after a connectivity broadcast. The other tests add
 * and remove sessions, accept and decline an appointment invitation from its detail screen, and
 * write, email and delete notes.
 */
package com.pelnenix.bearing.client.eventguide.myschedule;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.widget.Button;
import android.widget.TextView;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.eventguide.detail.DetailActivity;
import com.pelnenix.bearing.client.eventguide.sync.SynchronizationClient;
import com.pelnenix.bearing.client.global.service.HubError;
import com.pelnenix.bearing.client.model.CompassItem;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.model.ScheduleItem;
import com.pelnenix.bearing.client.model.ScheduleItemInvitee;
import com.pelnenix.bearing.client.model.Session;
import com.pelnenix.bearing.client.model.SyncObject;
import com.pelnenix.bearing.client.model.sync.DeletedItem;
import com.pelnenix.bearing.client.navigation.access.IntentBuilder;
import com.pelnenix.bearing.net.httpclient.HttpClientResultCallback;
import com.pelnenix.bearing.net.httpclient.HttpHeaders;
import com.pelnenix.bearing.net.queue.CompassHubHandler;
import com.pelnenix.bearing.testing.AppTest;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import standin.StandInServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ScheduleTest extends AppTest {
    /**
     * One user, ann, whose ident is the attendee_ident of invitee i1 in CONTENT, so i1 is the
     * invitation the signed-in user answers in the appointment test.
     */
    private static final String USERS = "[{'ident':'ann','email':'ann@mail.example','password':'pw','first_name':'Ann','last_name':'Lee'}]";
    /**
     * Sessions s1 and s2 fall on two different days, and s3 is marked full and has no end time;
     * appointment ap1 falls on the first day with invitees i1 (ann, pending) and i2 (bob,
     * accepted).
     */
    private static final String CONTENT = "{'activities':["
            + "{'oid':'s1','name':'Opening Keynote','start_datetime':'2031-05-12T09:30:00','end_datetime':'2031-05-12T10:30:00','location_name':'Main Hall'},"
            + "{'oid':'s2','name':'Harbour Walk','start_datetime':'2031-05-13T14:00:00','end_datetime':'2031-05-13T15:00:00'},"
            + "{'oid':'s3','name':'Sold Out Dinner','session_state':'full','start_datetime':'2031-05-13T19:00:00'}],"
            + "'schedule_items':[{'oid':'ap1','name':'Supplier meeting','location':'Booth 12','start_datetime':'2031-05-12T11:00:00',"
            + " 'end_datetime':'2031-05-12T11:30:00'}],"
            + "'schedule_item_invitees':[{'oid':'i1','schedule_item_oid':'ap1','attendee_ident':'ann','name':'Ann Lee','state':'PENDING'},"
            + "                          {'oid':'i2','schedule_item_oid':'ap1','attendee_ident':'bob','name':'Bob Stone','state':'ACCEPTED'}]}";
    /**
     * session_scheduling_enabled starts true; the sessions test later saves it as false and
     * expects a different result from addToSchedule.
     */
    private static final String EVENT = "{'oid':'e1','name':'Harbour Expo','short_name':'harbour','session_scheduling_enabled':true}";

    /**
     * Set by signedIn; stored reads from it, so stored can only be used after signedIn has run.
     */
    private StandInServer server;

    @After
    public void stopServer() {
        StandInServer.stop();
    }

    /**
     * Starts the server with ann and e1 and stores e1 locally with CONTENT before signing in. It
     * then refreshes the User singleton and polls until its ident reads ann, so later steps see
     * the signed-in user.
     */
    private void signedIn() throws Exception {
        server = standIn(USERS, "[{'oid':'e1','name':'Harbour Expo'}]");
        downloadedEvent(EVENT, CONTENT);
        assertTrue(signIn("ann@mail.example", "pw", "e1"));
        com.pelnenix.bearing.client.model.User.getInstance().update();
        waitFor(() -> "ann".equals(com.pelnenix.bearing.client.model.User.getInstance().getIdent()));
    }

    /**
     * Returns what the server holds for ann under event e1; collection may itself be a nested path
     * such as schedule_items/ap1/schedule_item_invitees.
     */
    private List<org.json.JSONObject> stored(String collection) {
        return server.collection("ann", "client/v3/user/events/e1/" + collection);
    }

    @Test
    public void theHubHandlerSendsOnlineAndQueuesOfflineUntilBackOnline() throws Exception {
        signedIn();
        CompassHubHandler handler = new CompassHubHandler();
        ScheduleItem item = new ScheduleItem();
        item.setName("Coffee");
        item.save();
        // The base URL for adding schedule items; the update and delete calls below append the
        // item's oid to it.
        String url = new com.pelnenix.bearing.client.global.service.CompassUriBuilder(com.pelnenix.bearing.client.global.service.CompassUriBuilder.UrlType.V3_MY_SCHEDULE_ADD_ITEM_URL).toString();
        // doCreate returns true while online; the server copy is polled for because it lands
        // asynchronously.
        assertTrue(handler.doCreate(url, item, null));
        waitFor(() -> stored("schedule_items").size() == 1);
        item.setName("Coffee and cake");
        assertTrue(handler.doUpdate(url + "/" + item.getOid(), item));
        waitFor(() -> "Coffee and cake".equals(stored("schedule_items").get(0).optString("name")));

        // Offline, doDelete returns false and reports DEVICE_OFFLINE through didFinishWithError
        // instead of reaching the server.
        setOnline(false);
        final AtomicReference<HubError> error = new AtomicReference<>();
        assertFalse(handler.doDelete(url + "/" + item.getOid(), item, new HttpClientResultCallback() {
            public void didStartRequest() {
            }

            public void didFinishRequest(int statusCode, HttpHeaders headers, Object result) {
            }

            public void didFinishWithError(HubError hubError) {
                error.set(hubError);
            }
        }));
        waitFor(() -> error.get() != null);
        assertEquals(HubError.HubErrorCode.DEVICE_OFFLINE, error.get().getStatusCode());
        // The delete is kept as one queued item plus a DeletedItem row keyed by the schedule
        // item's oid, while the server still holds the item.
        assertEquals(1, SynchronizationClient.getInstance().getQueuedItems().size());
        assertEquals(item.getOid(), SyncObject.<DeletedItem>findFirstByField(DeletedItem.class, "entity_record_oid", item.getOid()).getAsString("entity_record_oid"));
        assertEquals(1, stored("schedule_items").size());

        // The connectivity broadcast follows setOnline(true) so the queued delete is replayed;
        // afterwards both the server collection and the queue must be empty.
        setOnline(true);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        waitFor(() -> stored("schedule_items").isEmpty());
        assertTrue(SynchronizationClient.getInstance().getQueuedItems().isEmpty());
    }

    @Test
    public void sessionsAreAddedRemovedAndListedByDay() throws Exception {
        signedIn();
        // s1 and s2 return 0, while s3, whose session_state is full in CONTENT, returns 3, and the
        // server ends with only two schedule items.
        assertEquals(0, MyScheduleHandler.addToSchedule(SyncObject.<Session>findFirstByOid(Session.class, "s1")));
        assertEquals(0, MyScheduleHandler.addToSchedule(SyncObject.<Session>findFirstByOid(Session.class, "s2")));
        assertEquals(3, MyScheduleHandler.addToSchedule(SyncObject.<Session>findFirstByOid(Session.class, "s3")));
        waitFor(() -> stored("schedule_items").size() == 2);

        // The first day's schedule is expected as the keynote added above followed by appointment
        // ap1, which matches their start times of 09:30 and 11:00.
        List<String> day = new ArrayList<>();
        for (ScheduleItem item : new MyScheduleHandler().getMySchedule("2031-05-12")) {
            day.add(item.getName());
        }
        assertEquals(java.util.Arrays.asList("Opening Keynote", "Supplier meeting"), day);
        // with check-in on, a schedule item's row offers its session's check-in
        Event event = Event.getSelectedEvent();
        event.put("checkin_enabled", true);
        event.save();
        assertEquals(AvailableAction.CHECKIN, new MyScheduleHandler().getNextAvailableCheckinUserAction("schedule_items",
                MyScheduleHandler.findScheduleItemBySessionOid("s1").getOid()));

        // Removing s2 by table name and oid returns 0 and removes the server copy; removing the
        // same session again, now unscheduled, returns 4.
        assertEquals(0, MyScheduleHandler.removeFromSchedule("activities", "s2"));
        waitFor(() -> stored("schedule_items").size() == 1);
        assertNull(MyScheduleHandler.findScheduleItemBySessionOid("s2"));
        assertEquals(4, MyScheduleHandler.removeFromSchedule("activities", "s2"));

        // With session_scheduling_enabled saved as false, adding s2 also returns 4.
        event.put("session_scheduling_enabled", false);
        event.save();
        assertEquals(4, MyScheduleHandler.addToSchedule(SyncObject.<Session>findFirstByOid(Session.class, "s2")));

        // The invitee is built with only the appointment oid and an attendee ident; the server
        // copy is expected in state PENDING, which the test never sets.
        ScheduleItemInvitee guest = new ScheduleItemInvitee();
        guest.put("schedule_item_oid", "ap1");
        guest.put("attendee_ident", "cat");
        new MyScheduleHandler().addInvitee(guest);
        waitFor(() -> stored("schedule_items/ap1/schedule_item_invitees").size() == 1);
        assertEquals("PENDING", stored("schedule_items/ap1/schedule_item_invitees").get(0).optString("state"));
    }

    @Test
    public void anAppointmentIsAcceptedThenDeclinedFromItsDetail() throws Exception {
        signedIn();
        // Opens the detail for ap1 from an nx URL, the same way navigation builds the intent.
        DetailActivity detail = Robolectric.buildActivity(DetailActivity.class,
                new IntentBuilder().buildBaseActivityIntentFromNxUrl(app, "nx://detail?tableName=schedule_items&oid=ap1")).setup().get();
        // Child 0 of the detail content is bound to the main section and child 2 to Bob's attendee
        // row; the bindings are read by position.
        android.view.ViewGroup content = (android.view.ViewGroup) detail.findViewById(R.id.appointment_detail_content);
        com.pelnenix.bearing.databinding.ViewAppointmentDetailMainSectionBinding main =
                android.databinding.DataBindingUtil.getBinding(content.getChildAt(0));
        // Idling the main looper runs posted work, so the bound texts are filled in before they
        // are read.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals("Supplier meeting", main.viewAppointmentName.getText().toString());
        assertEquals("Booth 12", main.viewAppointmentLocation.getText().toString());
        assertTrue(main.viewAppointmentDate.getText().length() > 0);
        com.pelnenix.bearing.databinding.AppointmentDetailRowAttendeesBinding bob = android.databinding.DataBindingUtil.getBinding(content.getChildAt(2));
        assertEquals("Bob Stone", bob.appointmentAttendeeName.getText().toString());
        assertEquals("Accepted", bob.appointmentAttendeeState.getText().toString());

        // Accepting relabels the button to Accepted and disables it; the test then waits for the
        // local i1 row and then the server copy to read ACCEPTED.
        main.acceptButton.performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals("Accepted", ((Button) main.acceptButton).getText().toString());
        assertFalse(main.acceptButton.isEnabled());
        waitFor(() -> "ACCEPTED".equals(SyncObject.<ScheduleItemInvitee>findFirstByOid(ScheduleItemInvitee.class, "i1").getAsString("state")));
        // The server list may still be empty, so emptiness is checked before element 0 is read.
        waitFor(() -> !stored("schedule_items/ap1/schedule_item_invitees").isEmpty()
                && "ACCEPTED".equals(stored("schedule_items/ap1/schedule_item_invitees").get(0).optString("state")));

        // Declining moves the server copy to DECLINED and puts the accept button's label back to
        // Accept.
        main.declineButton.performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        waitFor(() -> "DECLINED".equals(stored("schedule_items/ap1/schedule_item_invitees").get(0).optString("state")));
        assertEquals("Accept", ((Button) main.acceptButton).getText().toString());
    }

    /** Writes a session's note in its detail's note dialog. */
    private static void writeNote(String sessionOid, String message) {
        // Row 0 of the session detail holds the notes control that opens the note dialog.
        DetailActivity detail = openDetail("nx://detail?tableName=activities&oid=" + sessionOid);
        rows(detail).get(0).findViewById(R.id.session_main_notes).performClick();
        // Pending fragment transactions are run so the dialog fragment can be found by its tag
        // right after the click.
        detail.getSupportFragmentManager().executePendingTransactions();
        DialogFragment notes = (DialogFragment) detail.getSupportFragmentManager().findFragmentByTag("DetailEditNotesFragment");
        ((TextView) notes.getDialog().findViewById(R.id.note_text)).setText(message);
        ((AlertDialog) notes.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    @Test
    public void notesWrittenInTheAppAreEmailedWithTheirDatesAndOneIsDeletedHereAndOnTheHub() throws Exception {
        signedIn();
        // s1 gets a note twice and the second text replaces the first, so the server is expected
        // to hold two notes, one of them ending in trams.
        writeNote("s1", "Ask about ferries");
        writeNote("s2", "Bring shoes");
        writeNote("s1", "Ask about ferries\nand trams");
        waitFor(() -> stored("notes").size() == 2 && stored("notes").stream().anyMatch(note -> note.optString("message").endsWith("trams")));

        // Opens the note list called My Notes from an nx URL; its center fragment is a
        // ListFragment with one adapter row per note.
        com.pelnenix.bearing.widget.GuideActivity guide = Robolectric.buildActivity(com.pelnenix.bearing.widget.GuideActivity.class,
                new IntentBuilder().buildBaseActivityIntentFromNxUrl(app, "nx://notes?listName=My%20Notes")).setup().get();
        android.widget.ListView list = ((android.support.v4.app.ListFragment) guide.getSupportFragmentManager().findFragmentByTag("centerFragment")).getListView();
        assertEquals(2, list.getAdapter().getCount());
        ((android.support.v4.app.ListFragment) guide.getSupportFragmentManager().findFragmentByTag("centerFragment"))
                .onOptionsItemSelected(new org.robolectric.fakes.RoboMenuItem(R.id.action_email_notes));
        // The started activity carries the mail intent inside EXTRA_INTENT, so it is unwrapped
        // before its subject and text are read.
        Intent mail = shadowOf(guide).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("My notes from Harbour Expo", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        String body = mail.getCharSequenceExtra(Intent.EXTRA_TEXT).toString();
        // The body must contain the guide link that ends in the event's short_name, harbour.
        assertTrue(body, body.contains("guide.pelnenix.example/harbour"));
        // Each local note's message, and its updated time formatted with the default DateFormat
        // date-time instance, must appear in the body.
        for (CompassItem note : SyncObject.findByCriteria(CompassItem.class, "item_type = ?", new String[]{"note"}, null)) {
            assertTrue(body, body.contains(note.getMessage()) && body.contains("Last updated " + DateFormat.getDateTimeInstance().format(note.getUpdatedAt())));
        }
        // The list order isn't assumed: the row of the Bring shoes note is found from the adapter
        // item's message, giving 0 or 1.
        int shoes = ((java.util.Map<?, ?>) list.getAdapter().getItem(0)).get("message").equals("Bring shoes") ? 0 : 1;
        // The long-click listener is called directly with a null view, using the found index as
        // both position and id.
        list.getOnItemLongClickListener().onItemLongClick(list, null, shoes, shoes);
        guide.getSupportFragmentManager().executePendingTransactions();
        android.support.v4.app.DialogFragment dialog = (android.support.v4.app.DialogFragment) guide.getSupportFragmentManager()
                .findFragmentByTag(com.pelnenix.bearing.client.eventguide.mynotes.view.fragment.MyNoteDeletionConfirmDialog.TAG);
        ((android.support.v7.app.AlertDialog) dialog.getDialog()).getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        // Confirming the dialog removes the note from the server, from the local store and from
        // the list adapter.
        waitFor(() -> stored("notes").size() == 1);
        assertNull(SyncObject.findFirstByCriteria(CompassItem.class, "message = ?", "Bring shoes"));
        assertEquals(1, list.getAdapter().getCount());
    }
}
