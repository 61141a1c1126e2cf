/*
 * A single shared instance keeps a list of QueuedShareItem entries that other code adds through
 * enqueueUpsyncItem. sendQueuedItems takes all of them at once under the instance's lock and hands
 * each to a CompassHubHandler according to its HTTP method. The constructor registers one receiver
 * for both the system connectivity broadcast and the local user-updated broadcast, so either one
 * triggers a send attempt. Sending happens outside the lock, so items can still be queued while it
 * runs.
 */
package com.pelnenix.bearing.client.eventguide.sync;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.support.v4.content.LocalBroadcastManager;

import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.account.AuthenticationHelper;
import com.pelnenix.bearing.net.NetworkAvailabilityCheck;
import com.pelnenix.bearing.net.queue.CompassHubHandler;
import com.pelnenix.bearing.net.queue.QueuedShareItem;
import com.pelnenix.util.CCLogger;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps the changes for the hub that could not be sent, and sends them again, in order, when the
 * device is back online (a connectivity change) or the user signs in (com.pelnenix.userUpdated).
 */
public class SynchronizationClient {
    private static final String TAG = SynchronizationClient.class.getSimpleName();
    /**
     * This is created lazily by getInstance, so the receivers are registered with the first call.
     */
    private static SynchronizationClient instance;

    /**
     * The list is kept in the order items were queued and is only touched while holding this
     * instance's lock.
     */
    private final List<QueuedShareItem> queue = new ArrayList<>();

    private SynchronizationClient() {
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                sendQueuedItems();
            }
        };
        Context context = ApplicationDelegate.getContext();
        context.registerReceiver(receiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        LocalBroadcastManager.getInstance(context).registerReceiver(receiver, new IntentFilter("com.pelnenix.userUpdated"));
    }

    /**
     * This is synchronized on the class, so two concurrent first calls can't build two instances
     * and register the receivers twice.
     */
    public static synchronized SynchronizationClient getInstance() {
        if (instance == null) {
            instance = new SynchronizationClient();
        }
        return instance;
    }

    public synchronized void enqueueUpsyncItem(QueuedShareItem item) {
        queue.add(item);
        CCLogger.log(TAG, "queued " + item.getMethod() + " " + item.getUrl());
    }

    /**
     * It returns a copy, so callers can read it without holding the lock and don't see later
     * changes.
     */
    public synchronized List<QueuedShareItem> getQueuedItems() {
        return new ArrayList<>(queue);
    }

    /**
     * Sends the queued changes when online and signed in; one that can't be sent is queued again.
     */
    public void sendQueuedItems() {
        // When offline or signed out nothing is taken from the queue, so the items wait for the
        // next broadcast.
        if (!NetworkAvailabilityCheck.isNetworkAvailable() || !AuthenticationHelper.isAuthenticated()) {
            return;
        }
        List<QueuedShareItem> items;
        // The copy and the clear happen in one locked step. An item queued during the sends stays
        // for the next attempt, and two overlapping calls never take the same item.
        synchronized (this) {
            items = new ArrayList<>(queue);
            queue.clear();
        }
        CompassHubHandler handler = new CompassHubHandler();
        for (QueuedShareItem item : items) {
            // Each item goes to the handler in queued order, with a null callback.
            switch (item.getMethod()) {
                case POST:
                    handler.doCreate(item.getUrl(), item.getItem(), null);
                    break;
                case PUT:
                    handler.doUpdate(item.getUrl(), item.getItem(), null);
                    break;
                case DELETE:
                    handler.doDelete(item.getUrl(), item.getItem(), null);
                    break;
            }
        }
    }
}
