package com.pelnenix.bearing.client.global.controller;

import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * A list fragment whose layout may be the subclass's own (holding a list with id android:id/list).
 */
public abstract class ListViewFragment extends ListFragment {

    /**
     * The layout, or 0 for the plain list.
     */
    protected int specifyContentViewId() {
        return 0;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        int layout = specifyContentViewId();
        // A custom layout must hold a ListView with id android:id/list, because ListFragment looks
        // the list up by that id.
        return layout != 0 ? inflater.inflate(layout, container, false) : super.onCreateView(inflater, container, savedInstanceState);
    }
}
