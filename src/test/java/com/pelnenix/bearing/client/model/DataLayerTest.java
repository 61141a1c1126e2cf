/*
 * Checks the model layer without a server. It saves, finds, selects and deletes an Event, checks
 * the URLs built for the selected event, removes a local row and its schedule item through a
 * DeletedItem, and pages attendees through their content provider joined with contact data.
 * selectEvent is the shared setup: it saves event ev1 with the poll feature and makes it the
 * selected event. The first assertion shows that the URL builder isn't initialized before an event
 * is selected.
 */
package com.pelnenix.bearing.client.model;

import android.database.Cursor;

import com.pelnenix.bearing.client.global.service.CompassUriBuilder;
import com.pelnenix.bearing.client.model.contentprovider.AttendeeContentProvider;
import com.pelnenix.bearing.client.model.sync.DeletedItem;
import com.pelnenix.bearing.testing.AppTest;

import org.json.JSONObject;
import com.pelnenix.util.testing.CalabashHelper;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class DataLayerTest extends AppTest {

    private Event selectEvent() throws Exception {
        Event event = Event.fromJSON(new JSONObject(q("{'oid':'ev1','name':'Expo','short_name':'expo','features':['poll'],"
                + "'start_date':'2030-01-01T09:00:00','end_date':'2030-01-02T17:00:00'}")));
        event.save();
        Event.setSelectedEvent(event);
        return event;
    }

    @Test
    public void anEventIsSavedFoundSelectedAndDeleted() throws Exception {
        // No event is selected yet, so the notes URL builder reports that it isn't initialized.
        assertFalse(new CompassUriBuilder(CompassUriBuilder.UrlType.V3_NOTES_URL).isInitialized());
        Event event = selectEvent();
        Event found = Event.findFirstByOid(Event.class, "ev1");
        assertEquals("Expo", found.getName());
        assertEquals(1, Event.findByCriteria(Event.class, "short_name = ?", new String[]{"expo"}, null).size());
        // POLL is in ev1's features list and SURVEY is not.
        assertTrue(Event.getSelectedEvent().featureEnabled(Event.Feature.POLL));
        assertFalse(Event.isFeatureEnabled(Event.Feature.SURVEY));
        // The notes URL embeds the selected event's oid, ev1.
        assertEquals("http://127.0.0.1:8089/hub/client/v3/user/events/ev1/notes", new CompassUriBuilder(CompassUriBuilder.UrlType.V3_NOTES_URL).toString());
        // mapUrl is expected to turn the https hub base into the same local base that the notes
        // URL above starts with.
        assertEquals("http://127.0.0.1:8089/hub/", CalabashHelper.mapUrl("https://" + CompassUriBuilder.getHubBaseUrl()));

        event.delete();
        assertNull(Event.findFirstByOid(Event.class, "ev1"));
        // Queried with a null criterion, Event is expected to return nothing once ev1 is deleted.
        assertTrue(Event.findByCriteria(Event.class, null).isEmpty());
    }

    @Test
    public void aDeletedItemRemovesItsLocalRowAndWhatDependsOnIt() throws Exception {
        selectEvent();
        // A session, and a schedule item that points at it by table name and oid.
        Session session = new Session();
        session.setOid("s1");
        session.save();
        ScheduleItem scheduled = new ScheduleItem();
        scheduled.put("entity_table_name", "activities");
        scheduled.put("entity_record_oid", "s1");
        scheduled.save();

        // As the incremental sync reads it: the server names the entity type, not the table.
        DeletedItem deleted = new DeletedItem();
        deleted.setEntityTableName("Activity");
        deleted.setEntityRecordOid("s1");
        // This call is where the entity type name becomes the table name, as the next assertion
        // shows: Activity turns into activities.
        deleted.appendExtraDeserializedValues(new JSONObject(), "deleted");
        assertEquals("activities", deleted.getEntityTableName());
        // save is expected to return a non-negative result.
        assertTrue(deleted.save() >= 0);
        // Deleting the local item removes both the session and the schedule item tied to it, while
        // the DeletedItem row itself remains, so the count is 1.
        deleted.deleteLocalItem();

        assertNull(Session.findFirstByOid(Session.class, "s1"));
        assertNull(ScheduleItem.scheduleItemForActivity(session));
        assertEquals(1, DeletedItem.getCount(DeletedItem.class));
    }

    @Test
    public void theAttendeeProviderPagesAttendeesWithTheirContactState() throws Exception {
        selectEvent();
        // Five attendees a0 to a4 with sort_index 0 to 4 and contact ids c0 to c4; only c2 gets a
        // contact row, marked as a linkedin connection.
        for (int i = 0; i < 5; i++) {
            Attendee attendee = new Attendee();
            attendee.setOid("a" + i);
            attendee.put("first_name", "Ann" + i);
            attendee.put("sort_index", i);
            attendee.put("contact_id", "c" + i);
            attendee.save();
        }
        Contact contact = new Contact();
        contact.setOid("c2");
        contact.put("is_linkedin_connection", true);
        contact.save();

        // The query asks the all path for two rows after skipping one, sorted by a.sort_index.
        String[] projection = AttendeeContentProvider.getProjection(new String[]{"oid", "first_name"});
        try (Cursor cursor = app.getContentResolver().query(AttendeeContentProvider.getUri("all").buildUpon()
                .appendQueryParameter("limit", "2").appendQueryParameter("offset", "1").build(), projection, null, null, "a.sort_index ASC")) {
            // With offset 1 and limit 2 over sort_index 0 to 4, the rows are Ann1 and Ann2, and
            // Ann2's contact c2 gives the connection flag as 1.
            assertEquals(2, cursor.getCount());
            cursor.moveToFirst();
            assertEquals("Ann1", cursor.getString(cursor.getColumnIndex("first_name")));
            cursor.moveToNext();
            assertEquals("Ann2", cursor.getString(cursor.getColumnIndex("first_name")));
            assertEquals(1, cursor.getInt(cursor.getColumnIndex("is_linkedin_connection")));
        }
    }
}
