package com.pelnenix.bearing.client.eventguide.controller;

import android.support.v4.app.FragmentActivity;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.SearchView;

import com.pelnenix.bearing.client.global.controller.AViewController;

/**
 * Sets the search view's query text without submitting it, then collapses the search item if it
 * was not expanded but the activity reports it expanded.
 */
class MultilevelListFragment$3$1 implements Runnable {

    MultilevelListFragment$3$1(MultilevelListFragment$3 outer, SearchView searchView, String queryText, boolean isExpanded) {
        this.outer = outer;
        this.searchView = searchView;
        this.queryText = queryText;
        this.isExpanded = isExpanded;
    }

    public void run() {
        // false means the query is only filled in, not submitted.
        searchView.setQuery(queryText, false);

        if (!isExpanded) {
            FragmentActivity fragmentactivity = outer.listFragment.getActivity();

            if (fragmentactivity != null && (fragmentactivity instanceof AViewController) && ((AViewController) fragmentactivity).isSearchViewExpanded())
                MenuItemCompat.collapseActionView(outer.searchItem);
        }
    }

    final MultilevelListFragment$3 outer;
    final SearchView searchView;
    final String queryText;
    final boolean isExpanded;
}
