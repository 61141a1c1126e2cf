package com.pelnenix.bearing.client.global.controller;

import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.pelnenix.bearing.R;
import com.pelnenix.view.EmptyRecyclerView;

/**
 * A fragment showing a vertical list. Its layout holds the list (list_recycler_view) and, when the
 * list is an EmptyRecyclerView, the empty view shown while it has no rows (empty_list_view).
 */
public abstract class RecyclerFragment extends Fragment {
    private RecyclerView recyclerView;

    protected abstract int getContentId();

    /**
     * The content the list shows, or null when it shows no content URI.
     */
    protected abstract Uri getListUri();

    public RecyclerView getRecyclerView() {
        return recyclerView;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(getContentId(), container, false);
        // The layout must contain list_recycler_view. Otherwise recyclerView is null and the next
        // line throws NullPointerException.
        recyclerView = (RecyclerView) view.findViewById(R.id.list_recycler_view);
        // LinearLayoutManager's default orientation gives the vertical list.
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Only an EmptyRecyclerView takes an empty view. For a plain RecyclerView, empty_list_view
        // is ignored even when the layout has one.
        if (recyclerView instanceof EmptyRecyclerView) {
            ((EmptyRecyclerView) recyclerView).setEmptyView(view.findViewById(R.id.empty_list_view));
        }
    }
}
