/*
 * Gives RowsDataBinder the title, subtitle and URL of each document Asset, using the asset URL
 * both as the link and as the fallback title.
 */
package com.pelnenix.bearing.client.eventguide.detail.adapter;

import com.pelnenix.bearing.client.global.adapter.RecyclerViewDataBindAdapter;
import com.pelnenix.bearing.client.model.Asset;

import java.util.List;

/**
 * A detail's documents; a tap opens the document.
 */
public class DocsDataBinder extends RowsDataBinder<Asset> {

    public DocsDataBinder(RecyclerViewDataBindAdapter adapter, List<Asset> documents) {
        super(adapter, documents);
    }

    @Override
    String getTitle(Asset document) {
        // An unnamed document is titled with its asset URL instead of null.
        return document.getName() != null ? document.getName() : document.getAssetUrl();
    }

    @Override
    String getSubtitle(Asset document) {
        return document.getCaption();
    }

    @Override
    String getUrl(Asset document) {
        return document.getAssetUrl();
    }
}
