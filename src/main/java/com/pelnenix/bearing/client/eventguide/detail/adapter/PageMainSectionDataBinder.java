/*
 * Binds a single row with a page's image, name and HTML description from a PageDetailMainSection.
 * The image view is hidden when there is no image URL, and the description is set to null when
 * there is none.
 */
package com.pelnenix.bearing.client.eventguide.detail.adapter;

import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.global.adapter.RecyclerViewDataBindAdapter;
import com.pelnenix.bearing.client.global.adapter.RecyclerViewDataBinder;
import com.pelnenix.bearing.client.model.PageDetailMainSection;
import com.pelnenix.bearing.client.util.ImageLoader;

/**
 * The top of a page's detail: its picture, name and text (HTML).
 */
public class PageMainSectionDataBinder extends RecyclerViewDataBinder<RecyclerView.ViewHolder> {
    private final PageDetailMainSection section;

    public PageMainSectionDataBinder(RecyclerViewDataBindAdapter adapter, PageDetailMainSection section) {
        super(adapter);
        this.section = section;
    }

    @Override
    public RecyclerView.ViewHolder newViewHolder(ViewGroup parent) {
        return new RecyclerView.ViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.detail_page_main_section, parent, false)) {
        };
    }

    @Override
    @SuppressWarnings("deprecation")
    public void bindViewHolder(RecyclerView.ViewHolder holder, int position) {
        ImageView image = (ImageView) holder.itemView.findViewById(R.id.page_main_image);
        // Whether the image shows depends only on whether imageUrl is null.
        image.setVisibility(section.getImageUrl() != null ? View.VISIBLE : View.GONE);
        ImageLoader.loadImage(image, section.getImageUrl());
        ((TextView) holder.itemView.findViewById(R.id.page_main_name)).setText(section.getName());
        ((TextView) holder.itemView.findViewById(R.id.page_main_description)).setText(section.getDescription() != null ? Html.fromHtml(section.getDescription()) : null);
    }

    @Override
    public int getItemCount() {
        return 1;
    }
}
