/*
 * Drives the Diagnostic Tools menu entry through three outcomes in one test. With no crash report,
 * a tap only shows a toast. After an uncaught exception on the main thread a report file exists,
 * but with no mail app a tap shows another toast and starts nothing. Once a mailto activity is
 * registered, a tap starts an activity whose intent carries the support address, the report as a
 * stream and a subject. The feature flag is forced on through DebugApplicationSettings overrides,
 * which the @After method switches off again.
 */
package com.pelnenix.util;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Looper;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.DebugApplicationSettings;
import com.pelnenix.bearing.client.eventguide.controller.EventGuideController;
import com.pelnenix.bearing.testing.AppTest;

import org.junit.After;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class CrashReporterTest extends AppTest {

    /**
     * Runs after each test, whether it passes or fails, so the override switched on through this
     * static call does not carry into later tests in the same run.
     */
    @After
    public void stopOverriding() {
        DebugApplicationSettings.setOverrideFlags(false);
    }

    @Test
    public void aCrashLeavesAReportThatTheDiagnosticToolsSendByEmail() throws Exception {
        downloadedEvent("{'oid':'e1','name':'Harbour Expo'}", "{}");
        // Both the override and the flag are set before openGuide, so the menu it builds is
        // checked with the diagnostic tool enabled.
        DebugApplicationSettings.setOverrideFlags(true);
        DebugApplicationSettings.overrideFeatureFlag("diagnostic_tool", true);
        EventGuideController guide = openGuide();
        assertTrue(menu(guide).contains("Diagnostic Tools"));
        // Makes Robolectric throw ActivityNotFoundException when a started intent resolves to no
        // activity; without this the no-mail-app case below would record an intent as started even
        // with nothing to handle it.
        shadowOf(app).checkActivities(true);
        tapMenu(guide, "Diagnostic Tools");
        // No crash has happened yet, so the first tap only toasts.
        assertEquals(app.getString(R.string.no_crash_report_toast), ShadowToast.getTextOfLatestToast());

        // the runtime hands an exception that ends the main thread to its uncaught-exception handler
        Thread main = Looper.getMainLooper().getThread();
        // Calling the main thread's current handler directly, instead of throwing, lets the report
        // be written without the test thread dying.
        main.getUncaughtExceptionHandler().uncaughtException(main, new IllegalStateException("boom"));
        File report = new File(app.getExternalFilesDir(null), "CrashReport.txt");
        String text = new String(Files.readAllBytes(report.toPath()));
        // The report text is the assertion message, so a failure shows what was written; e1 is the
        // oid of the event downloaded at the start.
        assertTrue(text, text.contains("CC Event Oid: e1") && text.contains("IllegalStateException: boom"));

        tapMenu(guide, "Diagnostic Tools");
        // A report now exists, but nothing can take a mailto intent, so the tap toasts and no
        // activity is recorded as started.
        assertEquals(app.getString(R.string.no_email_app_toast), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(app).getNextStartedActivity());

        // An implicit startActivity intent gets CATEGORY_DEFAULT added, so the filter needs that
        // category as well as ACTION_SENDTO and the mailto scheme to match.
        IntentFilter mail = new IntentFilter(Intent.ACTION_SENDTO);
        mail.addDataScheme("mailto");
        mail.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(new ComponentName("mail.app", "mail.app.Compose"));
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(new ComponentName("mail.app", "mail.app.Compose"), mail);
        tapMenu(guide, "Diagnostic Tools");
        Intent sent = shadowOf(app).getNextStartedActivity();
        // The address is read from the first EXTRA_EMAIL entry, and the stream must be a file Uri
        // of the same report checked above.
        assertEquals("support@mail.example", sent.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        assertEquals(Uri.fromFile(report), sent.getParcelableExtra(Intent.EXTRA_STREAM));
        assertEquals("Bearing crash report", sent.getStringExtra(Intent.EXTRA_SUBJECT));
    }
}
