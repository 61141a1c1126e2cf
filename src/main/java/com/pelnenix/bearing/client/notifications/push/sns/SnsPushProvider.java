/*
 * Implements PushProvider with Google's InstanceID tokens. register fetches a token on a pool
 * thread, saves a registrationComplete flag in the default shared preferences, and reports the
 * token or the failure on the main thread. isRegistered also needs a token stored through
 * PreferencesHelper, which this class never writes, so whoever receives onTokenReady must store
 * it. Listening is turned on and off by enabling or disabling SnsListenerService in the package
 * manager.
 */
package com.pelnenix.bearing.client.notifications.push.sns;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.preference.PreferenceManager;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.global.helper.PreferencesHelper;
import com.pelnenix.bearing.client.notifications.NotificationSyncHelper;
import com.pelnenix.bearing.client.notifications.push.PushProvider;
import com.pelnenix.bearing.client.notifications.push.PushTokenCallback;
import com.cvent.oss.android.util.ThreadUtil;
import com.google.android.gms.iid.InstanceID;

/**
 * Pushes through Google's cloud messaging: the token comes from InstanceID, and pushes arrive in
 * SnsListenerService, which is enabled while the app listens.
 */
public class SnsPushProvider implements PushProvider {
    private final Context context;

    public SnsPushProvider(Context context) {
        // Keeps the application context, so holding it does not keep an activity alive.
        this.context = context.getApplicationContext();
    }

    @Override
    public boolean isRegistered() {
        // Both must hold: the flag alone, set before the token is stored, does not count as
        // registered.
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("registrationComplete", false)
                && PreferencesHelper.getPushToken() != null;
    }

    @Override
    public void register(final PushTokenCallback callback) {
        // InstanceID.getToken blocks on network work, so it runs off the main thread.
        AsyncTask.THREAD_POOL_EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    final String token = InstanceID.getInstance(context).getToken(context.getString(R.string.push_sender_id), "GCM");
                    // The flag is set only after a token comes back; a thrown exception skips it.
                    PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("registrationComplete", true).apply();
                    ThreadUtil.runOnMainThread(new Runnable() {
                        @Override
                        public void run() {
                            callback.onTokenReady(token);
                        }
                    });
                } catch (final Exception e) {
                    // Any exception, including a failed token request, reaches onFailure on the
                    // main thread.
                    ThreadUtil.runOnMainThread(new Runnable() {
                        @Override
                        public void run() {
                            callback.onFailure(e);
                        }
                    });
                }
            }
        });
    }

    @Override
    public void startListening() {
        setListening(true);
    }

    @Override
    public void stopListening() {
        setListening(false);
    }

    private void setListening(boolean listening) {
        // The component state lasts across restarts, and DONT_KILL_APP keeps the running app alive
        // while it changes.
        context.getPackageManager().setComponentEnabledSetting(new ComponentName(context, SnsListenerService.class),
                listening ? PackageManager.COMPONENT_ENABLED_STATE_ENABLED : PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                PackageManager.DONT_KILL_APP);
    }

    @Override
    public boolean isPushEnabled() {
        // Whether push is on comes from NotificationSyncHelper, not from this provider's
        // registration state.
        return NotificationSyncHelper.isPushEnabled();
    }
}
