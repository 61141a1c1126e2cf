package com.pelnenix.bearing.client;

import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.support.v4.content.LocalBroadcastManager;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.notifications.NotificationChannelHelper;
import com.pelnenix.bearing.client.notifications.NotificationSyncHelper;
import com.pelnenix.util.CrashReporter;
import com.pelnenix.util.Environment;

import java.lang.ref.WeakReference;
import java.util.Locale;

/**
 * The application. It holds the application context, which many classes read in their static
 * initialisers, so it is set before any of them is touched.
 */
public class ApplicationDelegate extends Application {

    /**
     * Locale for text the servers read, whatever the device language.
     */
    public static final Locale SERVER_LOCALE = Locale.US;

    private static Context context;

    /**
     * The activity currently showing the account panel; held weakly so it can be collected.
     */
    private WeakReference<Activity> attachedActivity;

    @Override
    public void onCreate() {
        super.onCreate();
        // Set first, because classes that read getContext() in their static initialisers would
        // otherwise see null.
        context = getApplicationContext();
        // A crash leaves its report for the diagnostic tools to send, then goes on as before.
        final Thread.UncaughtExceptionHandler replaced = Thread.getDefaultUncaughtExceptionHandler();
        // Wraps the handler found at startup instead of dropping it, so the earlier crash handling
        // still runs after the report is saved.
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(Thread thread, Throwable throwable) {
                CrashReporter.getInstance().saveCrashReportToFile(throwable);
                // There may be no earlier handler; then the crash goes no further than the saved
                // report.
                if (replaced != null) {
                    replaced.uncaughtException(thread, throwable);
                }
            }
        });
        // Created at start so that notifications posted later find their channel.
        new NotificationChannelHelper().createNotificationChannel();
        // A connectivity change is told to the app's screens (com.pelnenix.networkChanged), and
        // unsubscribes from event pushes that could not be sent offline go once back online.
        registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // This context is the receiver's parameter, not the static field.
                LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("com.pelnenix.networkChanged"));
                NotificationSyncHelper.sendQueuedUnsubscribes();
            }
        }, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    public static Context getContext() {
        return context;
    }

    public static boolean isTablet() {
        // These static getters read resources through the static context, so they throw if called
        // before onCreate.
        return context.getResources().getBoolean(R.bool.is_tablet);
    }

    /**
     * A custom app is branded for one organisation; the attendee hub app is the general one.
     */
    public static boolean isCustomApp() {
        return context.getResources().getBoolean(R.bool.is_custom_app);
    }

    public static boolean isAttendeeHubApp() {
        return !isCustomApp();
    }

    public static Environment getEnvironment() {
        // Upper-cased in Locale.US so the name matches the enum constants whatever the device
        // language; a value that names no constant throws IllegalArgumentException.
        return Environment.valueOf(context.getString(R.string.cc_environment).toUpperCase(Locale.US));
    }

    public static String getAppOid() {
        return context.getString(R.string.cc_application_oid);
    }

    public void attach(Activity activity) {
        attachedActivity = new WeakReference<>(activity);
    }

    public void detach(Activity activity) {
        // Clears only when the same activity is still attached, so a late detach from an old
        // activity keeps a newer one attached.
        if (attachedActivity != null && attachedActivity.get() == activity) {
            attachedActivity = null;
        }
    }
}
