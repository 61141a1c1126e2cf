/*
 * Adds badge counts to a NavigationItemsModel section. Subclasses register content URIs and local
 * broadcasts through the helpers here and count with BadgeUpdateTask, which stores each count
 * under a URL prefix and notifies the section's observers. updateAllBadges runs after each
 * finishLoading, and getBadgeCount maps an item's URL to a stored count when the menu draws.
 */
package com.pelnenix.bearing.client.eventguide.eventextras;

import android.content.BroadcastReceiver;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.net.Uri;
import android.os.AsyncTask;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.view.util.ColorSetter;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A side menu section whose items carry badges: counts kept by the nx:// URL their item opens,
 * recounted when the content they count changes, and when the section loads.
 */
abstract class BadgeableNavigationItemsModel extends NavigationItemsModel {
    private final UriChangeObserver observer;
    private final LocalBroadcastManager broadcastManager;
    private final List<BroadcastReceiver> receivers = new ArrayList<>();
    /**
     * Keyed by URL prefix and holding the last count each task stored; a URL with no matching key
     * counts as 0.
     */
    private final Map<String, Integer> badges = new ConcurrentHashMap<>();

    BadgeableNavigationItemsModel(Resources resources, Event event, UriChangeObserver observer, LocalBroadcastManager broadcastManager) {
        super(resources, event);
        this.observer = observer;
        this.broadcastManager = broadcastManager;
    }

    protected void addUriObserver(Uri uri, UriChangeObserver.ChangeObserver changeObserver) {
        observer.register(uri, changeObserver);
    }

    protected void addBroadcastReceiver(LocalBroadcastManager broadcastManager, String action, BroadcastReceiver receiver) {
        broadcastManager.registerReceiver(receiver, new IntentFilter(action));
        receivers.add(receiver);
    }

    @Override
    protected void finishLoading(Builder builder) {
        // Badges are recounted only after the superclass has finished loading the items.
        super.finishLoading(builder);
        updateAllBadges();
    }

    /**
     * A hook for subclasses. This default counts nothing, so badges stay as last stored.
     */
    protected void updateAllBadges() {
    }

    /**
     * The badge of an item opening this URL: the count kept for the URL it starts with, or 0.
     */
    int getBadgeCount(String nxUrl) {
        for (Map.Entry<String, Integer> badge : badges.entrySet()) {
            if (nxUrl != null && nxUrl.startsWith(badge.getKey())) {
                return badge.getValue();
            }
        }
        return 0;
    }

    @Override
    public void onStop() {
        super.onStop();
        // Removes only receivers added through addBroadcastReceiver, and clears the list so a
        // later onStop does not unregister them twice.
        for (BroadcastReceiver receiver : receivers) {
            broadcastManager.unregisterReceiver(receiver);
        }
        receivers.clear();
    }

    @Override
    public int getHeaderViewLayoutRes() {
        return R.layout.list_item_expandable_event_extras_header;
    }

    @Override
    public View bindHeaderView(LayoutInflater inflater, View convertView, ViewGroup container, ColorSetter colorSetter, boolean isExpanded) {
        // Reuses convertView when one is given; the indicator shows a minus sign when expanded and
        // a plus otherwise.
        View view = convertView != null ? convertView : inflater.inflate(getHeaderViewLayoutRes(), container, false);
        ((TextView) view.findViewById(R.id.list_header_title)).setText(getSectionTitle());
        ((TextView) view.findViewById(R.id.list_header_indicator)).setText(isExpanded ? "\u2212" : "+");
        return view;
    }

    /**
     * Counts one badge in the background and shows it.
     */
    abstract class BadgeUpdateTask extends AsyncTask<Void, Void, Integer> {
        private final String nxUrl;

        BadgeUpdateTask(String nxUrl) {
            this.nxUrl = nxUrl;
        }

        @Override
        protected void onPostExecute(Integer count) {
            // Runs on the main thread. setChanged must come first, or Observable's notifyObservers
            // sends nothing.
            badges.put(nxUrl, count);
            setChanged();
            notifyObservers();
        }
    }
}
