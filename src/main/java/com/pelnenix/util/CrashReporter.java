/*
 * Writes a throwable's stack trace, headed by build and event details, to one text file in the
 * app's external files directory, and offers to email it. saveCrashReportToFile replaces that file
 * on each call, crashReportExists reports whether it is there, and sendCrashReportViaEmail
 * attaches it to a mail intent. The mail's recipient depends on the user's admin role.
 */
package com.pelnenix.util;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.widget.Toast;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.model.User;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.TimeZone;

public class CrashReporter {

    /**
     * Created lazily on the first getInstance call; the class keeps no other state.
     */
    private static CrashReporter instance;

    public static CrashReporter getInstance() {
        if (instance == null) {
            instance = new CrashReporter();
        }

        return instance;
    }

    public void saveCrashReportToFile(Throwable throwable) {
        // The timestamp is formatted in UTC with the zone name appended, so reports from devices
        // in different zones compare directly.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss z");
        TimeZone tz = TimeZone.getTimeZone("UTC");
        sdf.setTimeZone(tz);
        Calendar cal = Calendar.getInstance(tz);

        String crashTimestamp = "CC App Crash Date: " + sdf.format(cal.getTime());
        String appOid = "CC App Oid: " + ApplicationDelegate.getContext().getString(R.string.cc_application_oid);
        String environment = "CC Build Environment: " + ApplicationDelegate.getContext().getString(R.string.cc_environment);
        String buildSha = "CC Build Sha: " + ErrorTracker.loadBuildVersionFromBundle(ApplicationDelegate.getContext());
        String releaseVersion = "CC Release Version: " + ApplicationDelegate.getContext().getString(R.string.cc_release_version);
        String eventOid = "CC Event Oid: " + Event.getSelectedEventOid();

        File crashFile = getCrashFile();
        // Delete the old crash report file (if one exists)
        if (crashFile.exists()) {
            crashFile.delete();
        }
        // Ensure the parent directories exist
        if (crashFile.getParentFile() != null && !crashFile.getParentFile().exists()) {
            crashFile.getParentFile().mkdirs();
        }

        try {
            crashFile.createNewFile();
            PrintWriter writer = new PrintWriter(crashFile);

            // Build metadata
            writer.println(crashTimestamp);
            writer.println(appOid);
            writer.println(environment);
            writer.println(buildSha);
            writer.println(releaseVersion);
            // The event line is written only when an event is selected, so the header has either
            // five or six lines.
            if (!TextUtils.isEmpty(Event.getSelectedEventOid())) {
                writer.println(eventOid);
            }

            // Actual stack trace
            writer.println("\n\n");
            throwable.printStackTrace(writer);

            writer.close();
        } catch (IOException e) {
            // Failures while writing the report are ignored.
        }
    }

    public boolean crashReportExists() {
        File crashFile = getCrashFile();
        return crashFile.exists();
    }

    private File getCrashFile() {
        Context context = ApplicationDelegate.getContext();
        String crashFileLocation = "CrashReport.txt";
        // Saving, checking and sending all resolve the same CrashReport.txt here, which keeps the
        // three methods in step.
        File crashFile = new File(context.getExternalFilesDir(null), crashFileLocation);
        return crashFile;
    }

    public void sendCrashReportViaEmail() {
        Intent intent = new Intent(Intent.ACTION_SENDTO);
        intent.setType("text/plain");
        // ACTION_SENDTO with a mailto: URI limits the choice of apps to email clients.
        intent.setData(Uri.parse("mailto:"));
        intent.putExtra(Intent.EXTRA_EMAIL, new String[]{getEmailRecipient()});
        intent.putExtra(Intent.EXTRA_SUBJECT, getCrashReportEmailSubject());
        intent.putExtra(Intent.EXTRA_TEXT, getCrashReportEmailBody());
        // Needed because the activity is started from the application context rather than from an
        // activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        File crashFile = getCrashFile();
        if (crashFile.exists()) {
            // Without a saved report the mail is still opened, just with no attachment.
            intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(crashFile));
        }

        Context context = ApplicationDelegate.getContext();
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException ex) {
            // With no email app installed, the ActivityNotFoundException is caught and the user
            // sees a short toast instead.
            Toast.makeText(context, R.string.no_email_app_toast, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     @return String - email address to send the crash report to
     **/
    protected String getEmailRecipient() {

        // App-level admins get the report at their own address; all other users send it to the
        // fixed support address.
        if (User.getInstance().isAdminAtAppLevel()) {
            return User.getInstance().getEmail(); // Admins get the report sent to themselves
        } else {
            return "support@mail.example";
        }
    }

    protected String getCrashReportEmailSubject() {
        String appName = ApplicationDelegate.getContext().getString(R.string.app_display_name);
        // Subject and body are both format resources filled with the app's display name.
        return ApplicationDelegate.getContext().getString(R.string.crash_report_email_subject, appName);
    }

    protected String getCrashReportEmailBody() {
        String appName = ApplicationDelegate.getContext().getString(R.string.app_display_name);
        return ApplicationDelegate.getContext().getString(R.string.crash_report_email_body, appName);
    }
}
