package com.pelnenix.bearing.client.eventguide.activityfeed.presentation.views;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.pelnenix.bearing.R;

/**
 * The event's activity feed, as the guide's home when the event makes it so.
 */
public class ActivityFeedTabsFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.activity_feed_tabs_layout, container, false);
    }
}
