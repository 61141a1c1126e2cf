package com.pelnenix.bearing.client.global.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;

/**
 * One section of a RecyclerViewDataBindAdapter: its rows, their views and their binding.
 */
public abstract class RecyclerViewDataBinder<VH extends RecyclerView.ViewHolder> {
    private final RecyclerViewDataBindAdapter adapter;

    /**
     * The section holds its adapter so it can notify it.
     */
    public RecyclerViewDataBinder(RecyclerViewDataBindAdapter adapter) {
        this.adapter = adapter;
    }

    public abstract VH newViewHolder(ViewGroup parent);

    public abstract void bindViewHolder(VH holder, int position);

    public abstract int getItemCount();

    protected RecyclerViewDataBindAdapter getAdapter() {
        return adapter;
    }

    /**
     * The section's rows changed.
     */
    public void notifyBinderDataSetChanged() {
        // Redraws every section's rows, not only this one's.
        adapter.notifyDataSetChanged();
    }
}
