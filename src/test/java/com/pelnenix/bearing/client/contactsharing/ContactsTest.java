package com.pelnenix.bearing.client.contactsharing;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;

import com.pelnenix.bearing.client.account.AuthenticationHelper;
import com.pelnenix.bearing.client.eventguide.attendees.viewmodel.AttendeeListItemViewModel;
import com.pelnenix.bearing.client.eventguide.contacts.export.ContactExporter;
import com.pelnenix.bearing.client.eventguide.contacts.viewmodel.ContactsModel;
import com.pelnenix.bearing.client.global.service.HubError;
import com.pelnenix.bearing.client.model.Attendee;
import com.pelnenix.bearing.client.model.Contact;
import com.pelnenix.bearing.client.model.SyncObject;
import com.pelnenix.bearing.client.model.User;
import com.pelnenix.bearing.net.httpclient.HttpClientResultCallback;
import com.pelnenix.bearing.databinding.AttendeesListItemBinding;
import com.pelnenix.bearing.net.httpclient.HttpHeaders;
import com.pelnenix.bearing.testing.AppTest;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import standin.StandInServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class ContactsTest extends AppTest {
    private static final String USERS = "[{'ident':'ann','email':'ann@mail.example','password':'pw','first_name':'Ann','last_name':'Lee',"
            + " 'organization_name':'Harbour Co','job_title':'Pilot','bio':'Knows the tides.'},"
            + "{'ident':'bob','email':'bob@mail.example','password':'pw','first_name':'Bob','last_name':'Stone'},"
            + "{'ident':'cat','email':'cat@mail.example','password':'pw','first_name':'Cat','last_name':'Wu'}]";
    private static final String CONTENT = "{'attendees':[{'oid':'at-bob','first_name':'Bob','last_name':'Stone','contact_id':'bob'},"
            + "{'oid':'at-nobody','first_name':'No','last_name':'Body','contact_id':'nobody'}]}";

    /** The device's address book: it keeps what is inserted into it. */
    public static class AddressBook extends ContentProvider {
        static final List<ContentValues> rows = new ArrayList<>();

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            return new MatrixCursor(new String[]{ContactsContract.Groups._ID});
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            rows.add(values);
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

    private void signInAs(final String ident) throws Exception {
        AuthenticationHelper.cleanupLogout();
        assertTrue(signIn(ident + "@mail.example", "pw", "e1"));
        User.getInstance().update();
        waitFor(() -> ident.equals(User.getInstance().getIdent()));
    }

    private static Contact requestTo(String attendeeOid) {
        Attendee attendee = SyncObject.findFirstByOid(Attendee.class, attendeeOid);
        Contact contact = new Contact();
        contact.put("first_name", attendee.getFirstName());
        contact.put("last_name", attendee.getLastName());
        contact.setSharedOrReceived(Contact.SharedOrReceived.shared);
        contact.setStatus(Contact.Status.requested);
        contact.save();
        ContactShareSyncHelper.getInstance().sendShareRequest(attendee, contact);
        return contact;
    }

    /** Syncs the contacts; the number of callbacks heard, and the error if there was one. */
    private int sync(final HubError[] error) throws Exception {
        final AtomicInteger calls = new AtomicInteger();
        ContactShareSyncHelper.getInstance().getAllContacts(new HttpClientResultCallback() {
            public void didStartRequest() {
            }

            public void didFinishRequest(int statusCode, HttpHeaders headers, Object result) {
                calls.incrementAndGet();
            }

            public void didFinishWithError(HubError hubError) {
                error[0] = hubError;
                calls.incrementAndGet();
            }
        });
        waitFor(() -> calls.get() > 0);
        for (int i = 0; i < 20; i++) {
            org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(10));
        }
        return calls.get();
    }

    private static Contact received(String firstName) {
        return SyncObject.findFirstByCriteria(Contact.class, "first_name = ? AND shared_or_received = ?", firstName, "received");
    }

    @Test
    public void aSharedContactIsReceivedAcceptedAndExportedAndOneIsIgnored() throws Exception {
        StandInServer server = standIn(USERS, "[{'oid':'e1','name':'Harbour Expo'}]");
        downloadedEvent("{'oid':'e1','name':'Harbour Expo'}", CONTENT);
        signInAs("ann");
        requestTo("at-bob");
        Contact failed = requestTo("at-nobody");
        waitFor(() -> SyncObject.findFirstByOid(Contact.class, failed.getOid()) == null);
        assertEquals(1, sync(new HubError[1]));
        assertEquals("requested", SyncObject.findFirstByCriteria(Contact.class, "first_name = ?", "Bob").getAsString("status"));
        assertEquals("shared", SyncObject.findFirstByCriteria(Contact.class, "first_name = ?", "Bob").getAsString("shared_or_received"));

        signInAs("cat");
        Contact toBob = new Contact();
        toBob.setSharedOrReceived(Contact.SharedOrReceived.shared);
        toBob.save();
        ContactShareSyncHelper.getInstance().sendShareRequest(SyncObject.findFirstByOid(Attendee.class, "at-bob"), toBob);
        waitFor(() -> server.contactShares().stream().anyMatch(share -> "cat".equals(share.optString("from"))));

        signInAs("bob");
        waitFor(() -> sync(new HubError[1]) == 1 && received("Cat") != null);
        Contact ann = received("Ann");
        assertEquals("requested", ann.getAsString("status"));
        assertEquals("ann@mail.example", ann.getDisplayEmail());
        assertEquals(2, new ContactsModel().getPendingContactsCount());

        ContactShareSyncHelper.getInstance().acceptShareRequest(ann, null);
        ContactShareSyncHelper.getInstance().ignoreShareRequest(received("Cat"), null);
        assertNull(received("Cat"));
        waitFor(() -> {
            sync(new HubError[1]);
            return "accepted".equals(received("Ann").getAsString("status"));
        });
        assertNull(received("Cat"));

        Robolectric.setupContentProvider(AddressBook.class, ContactsContract.AUTHORITY);
        AddressBook.rows.clear();
        new ContactExporter(app).export(received("Ann"));
        List<String> exported = new ArrayList<>();
        for (ContentValues row : AddressBook.rows) {
            for (String key : new String[]{ContactsContract.CommonDataKinds.StructuredName.GIVEN_NAME, ContactsContract.CommonDataKinds.Email.ADDRESS,
                    ContactsContract.CommonDataKinds.Organization.COMPANY, ContactsContract.CommonDataKinds.Note.NOTE, ContactsContract.Groups.TITLE}) {
                if (row.getAsString(key) != null && !exported.contains(row.getAsString(key))) {
                    exported.add(row.getAsString(key));
                }
            }
        }
        assertTrue(exported.toString(), exported.containsAll(java.util.Arrays.asList("Harbour Expo", "Ann", "Harbour Co", "ann@mail.example", "Knows the tides.")));
    }

    @Test
    public void anAttendeeRowShowsTheNameAndThePlaceholderAvatar() {
        AttendeesListItemBinding row = AttendeesListItemBinding.inflate(android.view.LayoutInflater.from(app), null, false);
        Attendee attendee = new Attendee();
        attendee.put("first_name", "Bob");
        attendee.put("last_name", "Stone");
        row.setViewModel(AttendeeListItemViewModel.newInstance(attendee));
        row.executePendingBindings();
        assertEquals("Bob Stone", row.attendeeName.getText().toString());
        assertEquals(com.pelnenix.bearing.R.drawable.default_avatar_round,
                org.robolectric.Shadows.shadowOf(row.attendeeAvatar.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void aFailedSyncIsToldOnce() throws Exception {
        standIn(USERS, "[{'oid':'e1','name':'Harbour Expo'}]");
        downloadedEvent("{'oid':'e1','name':'Harbour Expo'}", CONTENT);
        signInAs("ann");
        StandInServer.stop();
        HubError[] error = new HubError[1];
        assertEquals(1, sync(error));
        assertEquals(HubError.HubErrorCode.CONNECT_EXCEPTION, error[0].getStatusCode());
    }
}
