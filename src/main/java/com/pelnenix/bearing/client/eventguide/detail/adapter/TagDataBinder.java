package com.pelnenix.bearing.client.eventguide.detail.adapter;

import android.view.View;

import com.pelnenix.bearing.client.global.adapter.RecyclerViewDataBindAdapter;
import com.pelnenix.bearing.client.model.Tag;
import com.pelnenix.util.LocalizationResIdHelper;

import java.util.List;

/**
 * A detail's tags of an entity's table, under the entity's word for them
 * ("&lt;entity&gt;_tags_title"); a tag opens the list of the URL format given, with the tag's oid.
 */
public class TagDataBinder extends RowsDataBinder<Tag> {
    private final String urlFormat;
    private final LocalizationResIdHelper resIdHelper;

    public TagDataBinder(RecyclerViewDataBindAdapter adapter, List<Tag> tags, String urlFormat, String tableName, LocalizationResIdHelper resIdHelper) {
        super(adapter, tags);
        this.urlFormat = urlFormat;
        this.resIdHelper = resIdHelper;
    }

    @Override
    public int getItemCount() {
        // One extra row for the section title, so an empty tag list still gives a single title
        // row.
        return super.getItemCount() + 1;
    }

    /**
     * The first row is the section's title.
     */
    @Override
    public void bindViewHolder(RowViewHolder holder, int position) {
        // Rows after the first map to tags at position - 1, so position 1 is the first tag.
        if (position > 0) {
            super.bindViewHolder(holder, position - 1);
            return;
        }
        holder.title.setText(resIdHelper.getString(holder.itemView.getContext(), "tags_title"));
        holder.subtitle.setVisibility(View.GONE);
        // Cleared because a reused holder may have been a tag row with a listener.
        holder.itemView.setOnClickListener(null);
    }

    @Override
    String getTitle(Tag tag) {
        return tag.getName();
    }

    @Override
    String getSubtitle(Tag tag) {
        return null;
    }

    @Override
    String getUrl(Tag tag) {
        // urlFormat needs one placeholder that takes the oid, such as %s.
        return String.format(urlFormat, tag.getOid());
    }
}
