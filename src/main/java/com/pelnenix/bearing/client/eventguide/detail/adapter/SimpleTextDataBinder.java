/*
 * Shows one string as at most one list row. getItemCount reports one row only while the text is
 * non-empty, newViewHolder inflates the given layout, the ViewHolder finds the TextView by the
 * given id, and bindViewHolder copies the current text into it. setText replaces the text and then
 * calls notifyBinderDataSetChanged.
 */
package com.pelnenix.bearing.client.eventguide.detail.adapter;

import android.support.annotation.IdRes;
import android.support.annotation.LayoutRes;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.pelnenix.bearing.client.global.adapter.RecyclerViewDataBindAdapter;
import com.pelnenix.bearing.client.global.adapter.RecyclerViewDataBinder;

/**
 * A {@link com.pelnenix.bearing.client.global.adapter.RecyclerViewDataBinder} which manages a TextView.
 */
public class SimpleTextDataBinder extends RecyclerViewDataBinder<SimpleTextDataBinder.ViewHolder> {
    private String text;
    private final int layoutId;
    private final int textViewId;

    public SimpleTextDataBinder(RecyclerViewDataBindAdapter adapter, @LayoutRes int layoutId, @IdRes int textViewId, String text) {
        super(adapter);
        this.text = text;
        this.layoutId = layoutId;
        this.textViewId = textViewId;
    }

    @Override
    public ViewHolder newViewHolder(ViewGroup parent) {
        // Passing parent with attach set to false lets the inflated layout take its parameters
        // from the parent, while adding the row is left to the RecyclerView.
        View v = LayoutInflater.from(parent.getContext()).inflate(layoutId, parent, false);
        return new ViewHolder(v);
    }

    @Override
    public void bindViewHolder(ViewHolder holder, int position) {
        holder.textView.setText(text);
    }

    /**
     * Set the text to display in the TextView
     *
     * @param text The text to set.
     */
    public void setText(String text) {
        this.text = text;
        notifyBinderDataSetChanged();
    }

    @Override
    public int getItemCount() {
        // Null and "" both give zero rows, so empty text hides the row instead of showing a blank
        // one; text "Hi" gives 1.
        return TextUtils.isEmpty(text) ? 0 : 1;
    }

    class ViewHolder extends RecyclerView.ViewHolder {
        TextView textView;

        public ViewHolder(View v) {
            super(v);
            // textViewId is the enclosing binder's field, which this non-static inner class reads
            // each time a holder is created.
            textView = (TextView) v.findViewById(textViewId);
        }
    }
}
