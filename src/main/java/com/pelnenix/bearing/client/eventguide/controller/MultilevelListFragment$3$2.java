package com.pelnenix.bearing.client.eventguide.controller;

import android.support.v7.widget.SearchView;
import android.widget.ListAdapter;

/**
 * Submitting a search starts it, installs a fresh adapter, runs the query, and hides the keyboard;
 * typing only records the text as the ongoing search.
 */
class MultilevelListFragment$3$2 implements SearchView.OnQueryTextListener {

    MultilevelListFragment$3$2(MultilevelListFragment$3 outer, SearchView searchView) {
        this.outer = outer;
        this.searchView = searchView;
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        outer.listFragment.adapterFetcher.startSearch(outer.listFragment.getActivity());
        ListAdapter listAdapter = outer.listFragment.adapterFetcher.generateAdapter(outer.listFragment.getActivity());
        outer.listFragment.setListAdapter(listAdapter);
        outer.listFragment.adapterFetcher.onSearch(query, outer.listFragment.getActivity());
        searchView.clearFocus();
        return true;
    }

    @Override
    public boolean onQueryTextChange(String newText) {
        outer.listFragment.getSearchParcel().setOngoingSearch(newText);
        // Returning true marks the change as handled here.
        return true;
    }

    final MultilevelListFragment$3 outer;
    final SearchView searchView;
}
