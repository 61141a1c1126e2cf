/*
 * An abstract list adapter that adds one extra "pending" row after the data rows while its model
 * is loading or reports more items. getCount, getItemViewType, getItem and isEnabled all use the
 * base class count, so the extra row sits exactly at index super.getCount(). Example: 10 items
 * with more to come give a count of 11, and index 10 becomes the loading row with a null item that
 * cannot be selected.
 */
package com.pelnenix.bearing.client.global.controller.list;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.global.model.list.Model;

/**
 * Adapter that appends a pending (loading) row while the model is loading or has more items.
 */
public abstract class AListWithPendingViewAdapter extends ADataSourceAdapter {

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view;

        // The ignored view type marks the extra trailing row reported by getItemViewType.
        if (getItemViewType(position) == IGNORE_ITEM_VIEW_TYPE && (isLoading() || hasMore())) {
            view = getPendingView(parent);
        } else {
            view = null;
        }

        return view;
    }

    private View getPendingView(ViewGroup parent) {
        View view;
        Context context = parent.getContext();

        if (context != null) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            view = inflater.inflate(R.layout.list_item_loading, parent, false);
        } else {
            view = null;
        }

        return view;
    }

    @Override
    public Object getItem(int position) {
        Object result;

        // The base count excludes the pending row, so that row's index falls outside the data and
        // maps to null.
        if (position >= super.getCount()) {
            result = null;
        } else {
            result = super.getItem(position);
        }

        return result;
    }

    @Override
    public boolean areAllItemsEnabled() {
        // Returns false because the pending row cannot be selected.
        return false;
    }

    @Override
    public boolean isEnabled(int position) {
        boolean result;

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

        // IGNORE_ITEM_VIEW_TYPE is Android's marker for views that the list should not recycle, so
        // the loading row is never reused as a data row.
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
        // Reports one more view type than the base adapter.
        return super.getViewTypeCount() + 1;
    }

    private boolean hasMore() {
        Model model = (Model) getModel();
        boolean result = (model != null) && model.hasMore();

        return result;
    }

    protected boolean isLoading() {
        // Defaults to true, so a missing model counts as loading and still shows the pending row.
        boolean result = true;
        Model model = (Model) getModel();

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

        if (isLoading() || hasMore()) {
            result = super.getCount() + 1;
        } else {
            result = super.getCount();
        }

        return result;
    }
}
