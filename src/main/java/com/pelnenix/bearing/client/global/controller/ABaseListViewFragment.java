package com.pelnenix.bearing.client.global.controller;

import android.os.Bundle;

/**
 * A list fragment with its own layout that builds its adapter from its arguments.
 */
public abstract class ABaseListViewFragment extends ListViewFragment {

    @Override
    protected abstract int specifyContentViewId();

    /**
     * Builds the list's adapter from the given parameters.
     */
    protected abstract void setupDataSource(Bundle bundle);

    public void setupDataSourceWithParameters() {
        // The arguments are null when the fragment was created without any.
        setupDataSource(getArguments());
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Runs after super.onActivityCreated, once the list view exists.
        setupFastScroll();
    }

    public void setupFastScroll() {
        getListView().setFastScrollEnabled(true);
    }
}
