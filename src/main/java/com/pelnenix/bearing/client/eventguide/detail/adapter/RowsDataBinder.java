/*
 * Base for detail sections that show one two-line row per item of a list. Subclasses supply each
 * item's title, subtitle and URL through the three abstract methods, and bindViewHolder calls them
 * for the item at the given position. The row count is the list's size, and a row is clickable
 * only when its URL is not null.
 */
package com.pelnenix.bearing.client.eventguide.detail.adapter;

import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.global.adapter.RecyclerViewDataBindAdapter;
import com.pelnenix.bearing.client.global.adapter.RecyclerViewDataBinder;
import com.pelnenix.bearing.widget.GuideActivity;

import java.util.List;

/**
 * A detail section of rows with a title and a subtitle; a row with a URL opens it when tapped.
 */
abstract class RowsDataBinder<T> extends RecyclerViewDataBinder<RowsDataBinder.RowViewHolder> {
    /**
     * Kept as given; row count and positions follow this list, so it must not change without the
     * adapter being told.
     */
    private final List<T> items;

    RowsDataBinder(RecyclerViewDataBindAdapter adapter, List<T> items) {
        super(adapter);
        this.items = items;
    }

    abstract String getTitle(T item);

    abstract String getSubtitle(T item);

    /**
     * The URL the row opens, or null.
     */
    abstract String getUrl(T item);

    @Override
    public RowViewHolder newViewHolder(ViewGroup parent) {
        return new RowViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.detail_two_line_row, parent, false));
    }

    @Override
    public void bindViewHolder(RowViewHolder holder, int position) {
        // The position indexes the list directly, so it must be in 0..size-1; a subclass that adds
        // its own rows has to shift the position before calling this method.
        final T item = items.get(position);
        holder.title.setText(getTitle(item));
        String subtitle = getSubtitle(item);
        holder.subtitle.setText(subtitle);
        // An empty or null subtitle hides the second line, so the title stands alone.
        holder.subtitle.setVisibility(TextUtils.isEmpty(subtitle) ? View.GONE : View.VISIBLE);
        final String url = getUrl(item);
        // The listener is set or cleared on every bind because holders are reused; the null branch
        // keeps a row without a URL from keeping the listener of a previously bound item.
        holder.itemView.setOnClickListener(url == null ? null : new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Navigation happens only when the row's context is a GuideActivity; in any other
                // context the tap does nothing.
                if (view.getContext() instanceof GuideActivity) {
                    ((GuideActivity) view.getContext()).navigateToLaunchItem(url, null);
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    /**
     * Finds the two text views once, when the holder is made, so binds don't search the layout
     * again.
     */
    static class RowViewHolder extends RecyclerView.ViewHolder {
        final TextView title;
        final TextView subtitle;

        RowViewHolder(View view) {
            super(view);
            title = (TextView) view.findViewById(R.id.detail_row_title);
            subtitle = (TextView) view.findViewById(R.id.detail_row_subtitle);
        }
    }
}
