/*
 * A JSONListAdapter that appends one loading row while its model is loading or reports more items.
 * Data rows are bound by JSONListAdapter.getView. The extra row sits at index super.getCount(),
 * and every override here places it there by comparing against that base count. Example: 5 JSON
 * rows while loading give a count of 6, and position 5 inflates the loading layout instead of a
 * bound row.
 */
package com.pelnenix.bearing.client.global.controller.list;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.global.controller.list.binder.ImageBinder;
import com.pelnenix.bearing.client.global.model.list.Model;

import org.json.JSONArray;

/**
 * JSON list adapter that appends a pending (loading) row while the model is loading or has more items.
 */
public class JSONListWithPendingViewAdapter extends JSONListAdapter {
    public JSONListWithPendingViewAdapter(Context context,
                                          Model<JSONArray> model,
                                          int layoutResource,
                                          String[] fromKeys,
                                          int[] toResources,
                                          ImageBinder imageBinder)
                                          throws RuntimeException {
        super(context, model, layoutResource, fromKeys, toResources, imageBinder);
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        View result;

        // The pending row bypasses the view holder binding. Every other position goes to
        // JSONListAdapter.getView, which binds the data only when getItem returns a JSONObject.
        if (getItemViewType(position) == IGNORE_ITEM_VIEW_TYPE
                && (isLoading() || hasMore())) {
            result = getPendingView(parent);
        } else {
            result = super.getView(position, view, parent);
        }

        return result;
    }

    private View getPendingView(ViewGroup parent) {
        View view;
        Context context = parent.getContext();

        if (context != null) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            // Inflated with parent but not attached, so the parent's layout params apply without
            // adding the view twice.
            view = inflater.inflate(R.layout.list_item_loading, parent, false);
        } else {
            view = null;
        }

        return view;
    }

    @Override
    public Object getItem(int position) {
        Object result;

        // Positions at or beyond the base count belong to the pending row, so they have no item.
        if (position >= super.getCount()) {
            result = null;
        } else {
            result = super.getItem(position);
        }

        return result;
    }

    @Override
    public boolean areAllItemsEnabled() {
        return false;
    }

    @Override
    public boolean isEnabled(int position) {
        boolean result;

        // The loading row is disabled, so it cannot be clicked or selected.
        if (position >= super.getCount()) {
            result = false;
        } else {
            result = super.isEnabled(position);
        }

        return result;
    }

    @Override
    public int getItemViewType(int position) {
        int result;

        // Only the single position directly after the data is marked. Android's
        // IGNORE_ITEM_VIEW_TYPE keeps that view out of recycling.
        if ((isLoading() || hasMore())
                && position == super.getCount()) {
            result = IGNORE_ITEM_VIEW_TYPE;
        } else {
            result = super.getItemViewType(position);
        }

        return result;
    }

    @Override
    public int getViewTypeCount() {
        return super.getViewTypeCount() + 1;
    }

    private boolean hasMore() {
        Model model = (Model) getModel();
        boolean result = (model != null) && model.hasMore();

        return result;
    }

    private boolean isLoading() {
        // Starts as true, so a null model is treated as loading.
        boolean result = true;
        Model model = (Model) getModel();

        // Both loading and needsReload count as loading. Any other state, with a model present,
        // means loading has ended.
        if ((model != null)
                && (model.getState() != Model.ModelState.loading)
                && (model.getState() != Model.ModelState.needsReload)) {
            result = false;
        }

        return result;
    }

    @Override
    public int getCount() {
        int result;

        // Adds exactly one row for the spinner whenever loading or more items remain. Otherwise it
        // returns the plain data count.
        if (isLoading() || hasMore()) {
            result = super.getCount() + 1;
        } else {
            result = super.getCount();
        }

        return result;
    }
}
