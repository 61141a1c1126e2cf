package com.pelnenix.util;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.testing.AppTest;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class CrashReporterTest extends AppTest {

    @Test
    public void aReportIsWrittenThenSentByEmailOrAToastSaysThereIsNoEmailApp() throws Exception {
        CrashReporter.getInstance().saveCrashReportToFile(new IllegalStateException("boom"));
        File report = new File(app.getExternalFilesDir(null), "CrashReport.txt");
        String text = new String(Files.readAllBytes(report.toPath()));
        assertTrue(text.contains("CC App Oid: 8GGzMyuB24"));
        assertTrue(text.contains("IllegalStateException: boom"));
        assertTrue(CrashReporter.getInstance().crashReportExists());

        shadowOf(app).checkActivities(true);
        CrashReporter.getInstance().sendCrashReportViaEmail();
        assertEquals(app.getString(R.string.no_email_app_toast), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(app).getNextStartedActivity());

        IntentFilter mail = new IntentFilter(Intent.ACTION_SENDTO);
        mail.addDataScheme("mailto");
        mail.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(new ComponentName("mail.app", "mail.app.Compose"));
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(new ComponentName("mail.app", "mail.app.Compose"), mail);
        CrashReporter.getInstance().sendCrashReportViaEmail();
        Intent sent = shadowOf(app).getNextStartedActivity();
        assertEquals("support@mail.example", sent.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        assertEquals(Uri.fromFile(report), sent.getParcelableExtra(Intent.EXTRA_STREAM));
        assertEquals("Bearing crash report", sent.getStringExtra(Intent.EXTRA_SUBJECT));
    }
}
