package com.pelnenix.bearing.client.eventguide.detail.adapter;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.global.adapter.RecyclerViewDataBindAdapter;

/**
 * The title of a detail section; it has no row while its text is empty.
 */
public class SectionHeaderDataBinder extends SimpleTextDataBinder {

    /**
     * Passes the header layout and its text view to SimpleTextDataBinder, along with the text.
     */
    public SectionHeaderDataBinder(RecyclerViewDataBindAdapter adapter, String text) {
        super(adapter, R.layout.detail_section_header, R.id.detail_section_header_text, text);
    }
}
