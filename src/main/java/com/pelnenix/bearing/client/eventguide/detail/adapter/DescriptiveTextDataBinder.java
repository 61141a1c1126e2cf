/*
 * Binds one row showing the ExpandableText's HTML, cut to COLLAPSED_LINES lines unless the text is
 * marked expanded; a tap flips the flag and asks the adapter to rebind. The expanded state is kept
 * on the ExpandableText, not in the view, so it survives view recycling.
 */
package com.pelnenix.bearing.client.eventguide.detail.adapter;

import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.global.adapter.RecyclerViewDataBindAdapter;
import com.pelnenix.bearing.client.global.adapter.RecyclerViewDataBinder;
import com.pelnenix.bearing.client.model.ExpandableText;

/**
 * A detail's text (HTML), four lines long until tapped to show it all.
 */
public class DescriptiveTextDataBinder extends RecyclerViewDataBinder<RecyclerView.ViewHolder> {
    private static final int COLLAPSED_LINES = 4;
    private final ExpandableText text;

    public DescriptiveTextDataBinder(RecyclerViewDataBindAdapter adapter, ExpandableText text) {
        super(adapter);
        this.text = text;
    }

    @Override
    public RecyclerView.ViewHolder newViewHolder(ViewGroup parent) {
        return new RecyclerView.ViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.detail_description_row, parent, false)) {
        };
    }

    @Override
    @SuppressWarnings("deprecation")
    public void bindViewHolder(RecyclerView.ViewHolder holder, int position) {
        TextView view = (TextView) holder.itemView.findViewById(R.id.detail_description_text);
        view.setText(Html.fromHtml(text.getText()));
        // Integer.MAX_VALUE removes the line limit when expanded; collapsed, the text stops after
        // 4 lines.
        view.setMaxLines(text.isExpanded() ? Integer.MAX_VALUE : COLLAPSED_LINES);
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The flag is toggled before notifying, so the rebind reads the new state and sets
                // maxLines from it.
                text.setExpanded(!text.isExpanded());
                notifyBinderDataSetChanged();
            }
        });
    }

    @Override
    public int getItemCount() {
        return 1;
    }
}
