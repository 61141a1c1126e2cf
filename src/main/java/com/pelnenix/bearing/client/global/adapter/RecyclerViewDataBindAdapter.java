package com.pelnenix.bearing.client.global.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;

/**
 * A RecyclerView adapter made of sections (binders): a row's view type is its binder's index.
 */
public abstract class RecyclerViewDataBindAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    protected abstract RecyclerViewDataBinder getDataBinder(int viewType);

    protected abstract int getBinderPosition(int position);

    /**
     * The adapter position of a binder's row.
     */
    public abstract int getPosition(RecyclerViewDataBinder binder, int binderPosition);

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return getDataBinder(viewType).newViewHolder(parent);
    }

    @Override
    @SuppressWarnings("unchecked")
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The view type is the binder's index, so the binder found here is the one that created
        // this holder. The unchecked call relies on that match.
        getDataBinder(getItemViewType(position)).bindViewHolder(holder, getBinderPosition(position));
    }
}
