/*
 * Reuses LaunchAreaFragment's button building on the tablet_splash layout, then fills in the
 * active event's name and thumbnail.
 */
package com.pelnenix.bearing.client.eventguide.controller;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.eventguide.helper.ActiveEventHelper;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.util.ImageLoader;

/**
 * The guide's home on a tablet: the event's picture and name above its launch items.
 */
public class TabletSplashFragment extends LaunchAreaFragment {

    @Override
    protected int getLayoutId() {
        // The parent adds its buttons to launch_area_items, so this layout must contain that
        // container as well.
        return R.layout.tablet_splash_layout;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The parent builds the view and its buttons first, and the event header is filled in on
        // that view.
        View view = super.onCreateView(inflater, container, savedInstanceState);
        Event event = ActiveEventHelper.getActiveEvent(getActivity());
        ((TextView) view.findViewById(R.id.tablet_splash_name)).setText(event.getName());
        ImageLoader.Options options = new ImageLoader.Options();
        // The placeholder drawable shows while the thumbnail loads.
        options.placeHolderId = R.drawable.event_placeholder;
        ImageLoader.loadImage((ImageView) view.findViewById(R.id.tablet_splash_image), event.getEventThumbUrl(), options);
        return view;
    }
}
