/*
 * Checks opening an already-downloaded event through EventOpeningActivity. Its database is
 * upgraded to the current schema, the event is selected and it is passed to the splash screen. An
 * oid that was never downloaded instead shows an AlertDialogFragment, and no event is selected.
 */
package com.pelnenix.bearing.client.eventdirectory.controller;

import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.pelnenix.bearing.client.eventguide.dialog.AlertDialogFragment;
import com.pelnenix.bearing.client.global.controller.SplashController;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.util.db.StorageManager;
import com.pelnenix.bearing.testing.AppTest;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class EventOpeningTest extends AppTest {

    private EventOpeningActivity open(String oid) {
        // The intent carries the oid and a fixed display name.
        return Robolectric.buildActivity(EventOpeningActivity.class, EventOpeningActivity.buildEventOpeningIntent(app, oid, "Harbour Expo")).setup().get();
    }

    @Test
    public void aDownloadedEventIsMigratedSelectedAndHandedToTheSplash() throws Exception {
        Event event = Event.fromJSON(new JSONObject(q("{'oid':'e1','name':'Harbour Expo','type':'public'}")));
        // Marked downloaded and saved locally without fetching content, so opening relies only on
        // what is stored.
        event.setDownloaded(true);
        event.save();
        // an event database written by an older version, whose sessions table lacks most columns
        SQLiteDatabase old = StorageManager.getInstance().getEventDatabase("e1");
        // Replaces the activities table with a three-column one to imitate an out-of-date schema.
        old.execSQL("DROP TABLE activities");
        old.execSQL("CREATE TABLE activities (id INTEGER PRIMARY KEY AUTOINCREMENT, oid TEXT UNIQUE, name TEXT)");

        EventOpeningActivity activity = open("e1");
        waitFor(activity::isFinishing);

        Intent splash = shadowOf(activity).getNextStartedActivity();
        assertEquals(SplashController.class.getName(), splash.getComponent().getClassName());
        assertEquals("e1", ((Event) splash.getParcelableExtra("com.pelnenix.activeEvent")).getOid());
        assertEquals("e1", Event.getSelectedEventOid());
        try (Cursor columns = old.rawQuery("SELECT * FROM activities", null)) {
            // A start_datetime column in the same table shows that opening added the missing
            // columns.
            assertTrue(columns.getColumnIndex("start_datetime") >= 0);
        }
    }

    @Test
    public void anEventThatIsNotDownloadedShowsTheErrorAndIsNotSelected() throws Exception {
        EventOpeningActivity activity = open("missing");
        // The error is detected by any AlertDialogFragment being attached.
        waitFor(() -> activity.getSupportFragmentManager().getFragments().stream().anyMatch(f -> f instanceof AlertDialogFragment));
        assertFalse(activity.isFinishing());
        assertNull(Event.getSelectedEventOid());
    }
}
