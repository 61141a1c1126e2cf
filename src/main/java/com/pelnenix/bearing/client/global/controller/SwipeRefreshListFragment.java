/*
 * Wraps a list fragment's view in a SwipeRefreshLayout so that the user can pull down to refresh.
 * onCreateView creates the wrapper, and setOnRefreshListener and setRefreshing forward to it. Both
 * therefore depend on onCreateView having run first.
 */
package com.pelnenix.bearing.client.global.controller;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.view.ViewCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

public abstract class SwipeRefreshListFragment extends ListViewFragment {
    private SwipeRefreshLayout mSwipeRefreshLayout;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View listFragmentView = super.onCreateView(inflater, container, savedInstanceState);

        // The parent view is nested inside the refresh layout, and the refresh layout is what this
        // method returns as the fragment's view.
        mSwipeRefreshLayout = new ListFragmentSwipeRefreshLayout(inflater.getContext());

        // Add the list fragment top level layout to the swipe refresh container
        mSwipeRefreshLayout.addView(listFragmentView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        mSwipeRefreshLayout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        return mSwipeRefreshLayout;
    }

    public void setOnRefreshListener(SwipeRefreshLayout.OnRefreshListener listener) {
        mSwipeRefreshLayout.setOnRefreshListener(listener);
    }

    public void setRefreshing(boolean refreshing) {
        mSwipeRefreshLayout.setRefreshing(refreshing);
    }

    private class ListFragmentSwipeRefreshLayout extends SwipeRefreshLayout {
        public ListFragmentSwipeRefreshLayout(Context context) {
            super(context);
        }

        @Override
        public boolean canChildScrollUp() {
            final ListView listView = SwipeRefreshListFragment.this.getListView();
            // Direction -1 checks upward scrolling. A pull starts a refresh only when the list is
            // at its top, or when the list is not visible.
            return listView.getVisibility() == View.VISIBLE && ViewCompat.canScrollVertically(listView, -1);
        }
    }
}
