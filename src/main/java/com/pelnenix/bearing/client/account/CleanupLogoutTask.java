/*
 * Runs LogOutCleanupManager.clean off the main thread, between a progress dialog shown in
 * onPreExecute and dismissed in onPostExecute, then broadcasts the user change and calls the
 * delegate. The broadcast and the callback still happen when no dialog could be shown.
 */
package com.pelnenix.bearing.client.account;

import android.content.Intent;
import android.os.AsyncTask;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.LocalBroadcastManager;

import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.eventguide.dialog.ThemedProgressDialogFragment;

import java.lang.ref.WeakReference;

/**
 * Signs the user out in the background, with a spinner over the activity, then tells the app
 * (com.pelnenix.userUpdated) and the delegate.
 */
public class CleanupLogoutTask extends AsyncTask<Void, Void, Void> {
    /**
     * Held weakly so that a pending task does not keep a closed screen alive.
     */
    private final WeakReference<FragmentActivity> activity;
    private final CleanupLogoutTaskDelegate delegate;
    /**
     * Stays null when the activity was gone or finishing at start, which is why onPostExecute
     * checks it before dismissing.
     */
    private ThemedProgressDialogFragment progress;

    public CleanupLogoutTask(FragmentActivity activity, CleanupLogoutTaskDelegate delegate) {
        this.activity = new WeakReference<>(activity);
        this.delegate = delegate;
    }

    @Override
    protected void onPreExecute() {
        FragmentActivity host = activity.get();
        if (host != null && !host.isFinishing()) {
            progress = new ThemedProgressDialogFragment();
            progress.setType(ThemedProgressDialogFragment.Type.APP_LEVEL);
            progress.show(host.getSupportFragmentManager(), "logout_progress");
        }
    }

    @Override
    protected Void doInBackground(Void... params) {
        new LogOutCleanupManager().clean();
        return null;
    }

    @Override
    protected void onPostExecute(Void result) {
        if (progress != null) {
            // Allowing state loss lets the dismissal go through even if the activity saved its
            // state while the cleanup ran.
            progress.dismissAllowingStateLoss();
        }
        LocalBroadcastManager.getInstance(ApplicationDelegate.getContext()).sendBroadcast(new Intent("com.pelnenix.userUpdated"));
        // A null delegate is allowed; the broadcast above still tells the rest of the app.
        if (delegate != null) {
            delegate.cleanupFinished();
        }
    }
}
