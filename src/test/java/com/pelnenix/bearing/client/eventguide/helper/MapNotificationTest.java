/*
 * Serves a zipped map archive, downloads an event whose content lists one map pointing at it,
 * starts EventGuideController and checks that the map is unpacked into app files. A local
 * broadcast receiver records each "com.pelnenix.MAP_PROGRESS" intent and, at that moment,
 * notification 1337 if it is showing. The test then expects progress to run from downloading to
 * unpacking, and the notification to be gone at the end.
 */
package com.pelnenix.bearing.client.eventguide.helper;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.eventguide.controller.EventGuideController;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.testing.AppTest;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import standin.StandInServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class MapNotificationTest extends AppTest {

    @After
    public void stopServer() {
        StandInServer.stop();
    }

    @Test
    public void theGuidesMapUnpackingShowsItsProgressAndDismissesTheNotification() throws Exception {
        StandInServer server = standIn("[]", "[{'oid':'e1','name':'Harbour Expo'}]");
        ByteArrayOutputStream archive = new ByteArrayOutputStream();
        // try-with-resources closes the zip, which writes its central directory before toByteArray
        // reads the archive.
        try (ZipOutputStream zip = new ZipOutputStream(archive)) {
            zip.putNextEntry(new ZipEntry("floor/plan.svg"));
            zip.write("<svg/>".getBytes("UTF-8"));
        }
        // The stored path matches the archive_url below, which points at the /s3/ path on the
        // proxy_server host.
        server.storeFile("maps/floor.zip", archive.toByteArray());
        Event event = downloadedEvent("{'oid':'e1','name':'Harbour Expo'}",
                "{'maps':[{'oid':'m1','name':'Floor','archive_url':'http://" + app.getString(R.string.proxy_server) + "/s3/maps/floor.zip'}]}");

        final NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        final List<String> progress = new ArrayList<>();
        final List<String> notified = new ArrayList<>();
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Each entry joins oid, title and progress; -1 marks a broadcast that had no
                // progress extra.
                progress.add(intent.getStringExtra("oid") + " " + intent.getStringExtra("title") + " " + intent.getFloatExtra("progress", -1));
                // The notification is read at the moment each broadcast arrives, which records its
                // text while it is still showing.
                Notification shown = shadowOf(manager).getNotification(1337);
                if (shown != null) {
                    notified.add(shadowOf(shown).getContentTitle() + ": " + shadowOf(shown).getContentText());
                }
            }
        }, new IntentFilter("com.pelnenix.MAP_PROGRESS"));

        // The event goes in the activeEvent extra, which is what starts the map preparation.
        Robolectric.buildActivity(EventGuideController.class, new Intent(app, EventGuideController.class).putExtra("com.pelnenix.activeEvent", event)).setup();
        // The unpacked file is expected under maps/, then the map's oid, then the entry's own path
        // inside the archive.
        File plan = new File(app.getFilesDir(), "maps/m1/floor/plan.svg");
        // All three must hold together: the file exists, the notification is removed and at least
        // two progress broadcasts have arrived.
        waitFor(() -> plan.exists() && shadowOf(manager).getNotification(1337) == null && progress.size() >= 2);
        assertEquals("m1 Downloading Floor 0.0", progress.get(0));
        assertTrue(progress.toString(), progress.get(progress.size() - 1).startsWith("m1 Unpacking Floor"));
        // The first snapshot taken shows the notification title with the first download step as
        // its text.
        assertEquals("Preparing maps: Downloading Floor", notified.get(0));
        assertNull(shadowOf(manager).getNotification(1337));
    }
}
