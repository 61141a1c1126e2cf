/*
 * Walks a card-sharing flow through the UI for three users at event e1. Ann and Cat share their
 * cards from the attendee list, and Bob accepts one card and ignores the other in My Contacts. Bob
 * then exports the accepted contact into AddressBook, a content provider that records inserts.
 * USERS, CONTENT and EVENT seed both the StandInServer and the locally stored event. signInAs
 * switches user between steps, guide() reopens the event guide and waits for its sync, and the row
 * helpers render list items through the adapter so assertions see the text on screen.
 */
package com.pelnenix.bearing.client.contactsharing;

import android.Manifest;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.databinding.DataBindingUtil;
import android.net.Uri;
import android.provider.ContactsContract;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.account.AuthenticationHelper;
import com.pelnenix.bearing.client.eventguide.controller.EventGuideController;
import com.pelnenix.bearing.client.model.Contact;
import com.pelnenix.bearing.client.model.SyncObject;
import com.pelnenix.bearing.client.model.User;
import com.pelnenix.bearing.databinding.AttendeesListItemBinding;
import com.pelnenix.bearing.testing.AppTest;
import com.pelnenix.bearing.widget.GuideActivity;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import standin.StandInServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ContactsTest extends AppTest {
    /**
     * All three users belong to e1. Only Ann has an organization, job title and bio, which the
     * export check at the end looks for.
     */
    private static final String USERS = "[{'ident':'ann','email':'ann@mail.example','password':'pw','first_name':'Ann','last_name':'Lee',"
            + " 'organization_name':'Harbour Co','job_title':'Pilot','bio':'Knows the tides.','event_oids':['e1']},"
            + "{'ident':'bob','email':'bob@mail.example','password':'pw','first_name':'Bob','last_name':'Stone','event_oids':['e1']},"
            + "{'ident':'cat','email':'cat@mail.example','password':'pw','first_name':'Cat','last_name':'Wu','event_oids':['e1']}]";
    /**
     * One launch item leading to the attendee list, and two attendees. Bob's contact_id matches a
     * user; nobody's matches none, so sharing with that attendee is refused.
     */
    private static final String CONTENT = "{'launch_items':[{'oid':'li1','display_name':'Attendees','url':'nx://attendees','position':1}],"
            + "'attendees':[{'oid':'at-bob','first_name':'Bob','last_name':'Stone','contact_id':'bob','sort_index':1},"
            + "{'oid':'at-nobody','first_name':'No','last_name':'Body','contact_id':'nobody','sort_index':2}]}";
    /**
     * EVENT has a single closing brace, which the test replaces to splice CONTENT's tables into
     * the server's copy of the event.
     */
    private static final String EVENT = "{'oid':'e1','name':'Harbour Expo','type':'public','published':true}";

    /** The device's address book: it keeps what is inserted into it. */
    public static class AddressBook extends ContentProvider {
        /**
         * Static so the test can read what the app inserted without holding the provider instance;
         * cleared just before the export.
         */
        static final List<ContentValues> rows = new ArrayList<>();

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            // Every query returns an empty cursor with only an _ID column, so lookups find no
            // existing rows.
            return new MatrixCursor(new String[]{ContactsContract.Groups._ID});
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            rows.add(values);
            // Returns the URI with the new row count appended, e.g. the first insert yields .../1,
            // so each insert gets a distinct positive id.
            return Uri.withAppendedPath(uri, String.valueOf(rows.size()));
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    @After
    public void stopServer() {
        StandInServer.stop();
    }

    /**
     * cleanupLogout drops the previous session first. Waiting on the ident ensures the User
     * singleton holds the new user before the UI is used.
     */
    private void signInAs(final String ident) throws Exception {
        AuthenticationHelper.cleanupLogout();
        assertTrue(signIn(ident + "@mail.example", "pw", "e1"));
        User.getInstance().update();
        waitFor(() -> ident.equals(User.getInstance().getIdent()));
    }

    /** The guide opened from the launcher, once its sync has run. */
    private static EventGuideController guide() throws Exception {
        EventGuideController guide = openGuide();
        waitFor(() -> !syncing());
        return guide;
    }

    /** Taps the guide's launch item, then builds the screen it starts, if any. */
    private static GuideActivity tapAttendeesLaunchItem(EventGuideController guide) {
        // Child 0 of the centre fragment's launch area is the only launch item, Attendees.
        ViewGroup items = (ViewGroup) guide.getSupportFragmentManager().findFragmentByTag("centerFragment").getView().findViewById(R.id.launch_area_items);
        items.getChildAt(0).performClick();
        android.content.Intent next = shadowOf(guide).getNextStartedActivity();
        // Returns null when the tap started no activity, as when a signed-out user gets a dialog
        // instead.
        return next != null ? Robolectric.buildActivity(GuideActivity.class, next).setup().get() : null;
    }

    private static ListView list(GuideActivity screen) {
        return (ListView) screen.getSupportFragmentManager().findFragmentByTag("centerFragment").getView().findViewById(android.R.id.list);
    }

    private static View row(ListView list, int position) {
        // A null convertView makes the adapter build a fresh row on each call.
        return list.getAdapter().getView(position, null, list);
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /** My Contacts' rows: a pending card's name with a star, a contact's name. */
    private static List<String> names(ListView contacts) {
        List<String> names = new ArrayList<>();
        for (int position = 0; position < contacts.getAdapter().getCount(); position++) {
            View row = row(contacts, position);
            // A row counts as pending when it has a pending_contact_name view. For example, ["Ann
            // Lee *", "Cat Wu *"] means two cards awaiting an answer.
            names.add(row.findViewById(R.id.pending_contact_name) != null ? text(row, R.id.pending_contact_name) + " *" : text(row, android.R.id.text1));
        }
        return names;
    }

    private static Contact received(String firstName) {
        // Matches only rows marked received, so contacts the current user shared do not count.
        return SyncObject.findFirstByCriteria(Contact.class, "first_name = ? AND shared_or_received = ?", firstName, "received");
    }

    @Test
    public void cardsAreSharedFromTheAttendeeListAndAnsweredInMyContacts() throws Exception {
        StandInServer server = standIn(USERS, "[" + EVENT.replace("}", ",'content':{'tables':" + CONTENT + "}}") + "]");
        downloadedEvent(EVENT, CONTENT);

        // signed out, the attendee list first offers to join the event
        assertNull(tapAttendeesLaunchItem(guide()));
        assertEquals(app.getString(R.string.access_register_title), text(ShadowDialog.getLatestDialog().getWindow().getDecorView(), R.id.alertTitle));

        signInAs("ann");
        ListView attendees = list(tapAttendeesLaunchItem(guide()));
        AttendeesListItemBinding bob = DataBindingUtil.getBinding(row(attendees, 0));
        assertEquals("Bob Stone", bob.attendeeName.getText().toString());
        // Bob has no photo, so his row shows the default round avatar resource.
        assertEquals(R.drawable.default_avatar_round, shadowOf(bob.attendeeAvatar.getDrawable()).getCreatedFromResId());
        attendees.performItemClick(bob.getRoot(), 0, 0);
        assertEquals("Your card is shared with Bob Stone.", ShadowToast.getTextOfLatestToast());
        // The share reaches the server asynchronously, so the test waits for an ann-to-bob record.
        waitFor(() -> server.contactShares().stream().anyMatch(share -> "ann".equals(share.optString("from")) && "bob".equals(share.optString("to"))));
        // a share the hub refuses leaves no contact behind
        attendees.performItemClick(row(attendees, 1), 1, 1);
        // Waits until no local Contact with first name No remains.
        waitFor(() -> SyncObject.findFirstByCriteria(Contact.class, "first_name = ?", "No") == null);
        signInAs("cat");
        ListView catsAttendees = list(tapAttendeesLaunchItem(guide()));
        // Cat shares with row 0, Bob, which makes two shares on the server.
        catsAttendees.performItemClick(row(catsAttendees, 0), 0, 0);
        waitFor(() -> server.contactShares().size() == 2);

        signInAs("bob");
        EventGuideController guide = guide();
        // The menu entry's count, 2, reflects the two pending cards from Ann and Cat.
        waitFor(() -> menu(guide).contains("My Contacts (2)"));
        tapMenu(guide, "My Contacts");
        GuideActivity contacts = Robolectric.buildActivity(GuideActivity.class, shadowOf(guide).getNextStartedActivity()).setup().get();
        // Pending cards are listed in sharing order, Ann before Cat.
        waitFor(() -> names(list(contacts)).equals(Arrays.asList("Ann Lee *", "Cat Wu *")));
        assertEquals("My Contacts", contacts.getTitle().toString());

        row(list(contacts), 0).findViewById(R.id.pending_contact_accept).performClick();
        // Accepting Ann turns her into an ordinary contact listed after the still-pending Cat, and
        // the menu count drops to 1.
        waitFor(() -> names(list(contacts)).equals(Arrays.asList("Cat Wu *", "Ann Lee")) && menu(contacts).contains("My Contacts (1)"));
        assertEquals("accepted", received("Ann").getAsString("status"));
        waitFor(() -> server.contactShares().stream().anyMatch(share -> "ann".equals(share.optString("from")) && "accepted".equals(share.optString("status"))));
        row(list(contacts), 0).findViewById(R.id.pending_contact_ignore).performClick();
        waitFor(() -> names(list(contacts)).equals(Arrays.asList("Ann Lee")) && menu(contacts).contains("My Contacts"));
        // An ignored card leaves no received contact behind.
        assertNull(received("Cat"));
        waitFor(() -> server.contactShares().stream().anyMatch(share -> "cat".equals(share.optString("from")) && "ignored".equals(share.optString("status"))));

        // Contacts permissions are granted and AddressBook is registered under the contacts
        // authority before the tap, so the export writes into it.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_CONTACTS, Manifest.permission.READ_CONTACTS);
        Robolectric.setupContentProvider(AddressBook.class, ContactsContract.AUTHORITY);
        AddressBook.rows.clear();
        // Tapping the accepted contact's row exports it to the device address book.
        list(contacts).performItemClick(row(list(contacts), 0), 0, 0);
        waitFor(() -> app.getString(R.string.my_contacts_saved).equals(ShadowToast.getTextOfLatestToast()));
        List<String> exported = new ArrayList<>();
        // Collects the distinct values of the listed keys from whichever inserted rows carry them.
        for (ContentValues row : AddressBook.rows) {
            for (String key : new String[]{ContactsContract.CommonDataKinds.StructuredName.GIVEN_NAME, ContactsContract.CommonDataKinds.Email.ADDRESS,
                    ContactsContract.CommonDataKinds.Organization.COMPANY, ContactsContract.CommonDataKinds.Note.NOTE, ContactsContract.Groups.TITLE}) {
                if (row.getAsString(key) != null && !exported.contains(row.getAsString(key))) {
                    exported.add(row.getAsString(key));
                }
            }
        }
        // Harbour Expo is expected among the exported values alongside Ann's details. The message
        // prints the collected values if the check fails.
        assertTrue(exported.toString(), exported.containsAll(Arrays.asList("Harbour Expo", "Ann", "Harbour Co", "ann@mail.example", "Knows the tides.")));
    }
}
