package com.pelnenix.bearing.client.navigation;

import android.net.Uri;
import android.support.v4.app.Fragment;

import com.pelnenix.bearing.client.contactsharing.AttendeeListFragment;
import com.pelnenix.bearing.client.contactsharing.MyContactsFragment;
import com.pelnenix.bearing.client.eventguide.activityfeed.presentation.views.ActivityFeedTabsFragment;
import com.pelnenix.bearing.client.eventguide.controller.EventGuideController;
import com.pelnenix.bearing.client.eventguide.controller.MultilevelListFragment;
import com.pelnenix.bearing.client.eventguide.controller.QRScanController;
import com.pelnenix.bearing.client.eventguide.detail.DetailActivity;
import com.pelnenix.bearing.client.eventguide.mynotes.view.fragment.MyNotesFragment;
import com.pelnenix.bearing.client.eventguide.myschedule.MyScheduleFragment;
import com.pelnenix.bearing.client.socialsharing.views.SocialPostActivity;
import com.pelnenix.bearing.game.GameFragment;

import java.util.HashMap;
import java.util.Map;

/**
 * Which screen an nx:// URL opens, by its host: an activity of its own (a controller), or a
 * fragment that a GuideActivity shows.
 */
public class UrlMap {
    /**
     * Built eagerly when the class loads, so every caller reads this one table.
     */
    private static final UrlMap instance = new UrlMap();

    /**
     * Keys are URL hosts, and values are activity or fragment classes.
     */
    private final Map<String, Class<?>> screens = new HashMap<>();

    /**
     * A host missing from this table makes screenFor return null, so a new screen needs its host
     * added here.
     */
    private UrlMap() {
        screens.put("home", EventGuideController.class);
        screens.put("detail", DetailActivity.class);
        screens.put("multilevelList", MultilevelListFragment.class);
        screens.put("mySchedule", MyScheduleFragment.class);
        screens.put("notes", MyNotesFragment.class);
        screens.put("socialpost", SocialPostActivity.class);
        screens.put("eventCompass", ActivityFeedTabsFragment.class);
        screens.put("game", GameFragment.class);
        screens.put("qrScan", QRScanController.class);
        screens.put("contacts", MyContactsFragment.class);
        screens.put("attendees", AttendeeListFragment.class);
    }

    public static UrlMap getInstance() {
        return instance;
    }

    /**
     * The activity or fragment class the URL opens, or null.
     */
    public Class<?> screenFor(String url) {
        String host = url != null ? Uri.parse(url).getHost() : null;
        return host != null ? screens.get(host) : null;
    }

    public boolean isController(String url) {
        Class<?> screen = screenFor(url);
        // A registered class that extends neither Activity nor the support Fragment counts as
        // neither a controller nor a fragment.
        return screen != null && android.app.Activity.class.isAssignableFrom(screen);
    }

    public boolean isFragment(String url) {
        Class<?> screen = screenFor(url);
        // The check uses the support-library Fragment, so a framework android.app.Fragment would
        // not match.
        return screen != null && Fragment.class.isAssignableFrom(screen);
    }
}
