/*
 * Builds a launch screen: it inflates the layout that getLayoutId names, then adds one
 * StyledLaunchButton per viewable launch item to the launch_area_items container, in the order
 * LaunchItem returns them. All buttons share one BitmapHandler and send their clicks to the host
 * activity.
 */
package com.pelnenix.bearing.client.eventguide.controller;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.model.LaunchItem;
import com.pelnenix.bearing.client.util.resource.handler.BitmapHandler;
import com.pelnenix.view.StyledLaunchButton;

/**
 * The guide's home on a phone: a button for each launch item of the event, in order. A tap goes to
 * the activity, which opens the item.
 */
public class LaunchAreaFragment extends Fragment {
    private BitmapHandler bitmapHandler;

    /**
     * Subclasses override this to change the layout, and whatever layout it names must still
     * contain launch_area_items.
     */
    protected int getLayoutId() {
        return R.layout.launch_area_layout;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(getLayoutId(), container, false);
        ViewGroup items = (ViewGroup) view.findViewById(R.id.launch_area_items);
        // A new handler is made on each view creation and shared by all the buttons built in this
        // pass.
        bitmapHandler = new BitmapHandler(getResources());
        for (LaunchItem item : LaunchItem.getAllViewableItems()) {
            StyledLaunchButton button = (StyledLaunchButton) inflater.inflate(R.layout.launch_area_item, items, false);
            button.setBitmapHandler(bitmapHandler);
            button.setLaunchItem(item);
            // The host activity must implement View.OnClickListener, or this cast throws
            // ClassCastException.
            button.setOnClickListener((View.OnClickListener) getActivity());
            items.addView(button);
        }
        return view;
    }
}
