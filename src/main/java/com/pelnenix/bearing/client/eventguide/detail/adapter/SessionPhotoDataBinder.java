/*
 * Adds the add-photo button to PhotoDataBinder's row. The button is shown only when the photos
 * model carries a session-detail callback, and a tap reports button 4, the photo button in
 * SessionMainSectionDataBinder's numbering.
 */
package com.pelnenix.bearing.client.eventguide.detail.adapter;

import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.global.adapter.RecyclerViewDataBindAdapter;
import com.pelnenix.bearing.client.model.DetailPhotosModel;

/**
 * A session's photos, with the button to add one (the photo button of the session's detail).
 */
public class SessionPhotoDataBinder extends PhotoDataBinder {

    public SessionPhotoDataBinder(RecyclerViewDataBindAdapter adapter, DetailPhotosModel photos, String tableName, String oid, FragmentActivity activity) {
        super(adapter, photos, tableName, oid, activity);
    }

    @Override
    public void bindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The superclass must bind first because it hides the add button; this method then decides
        // its visibility.
        super.bindViewHolder(holder, position);
        View add = holder.itemView.findViewById(R.id.detail_photos_add);
        add.setVisibility(getPhotos().getSessionDetailMainCallback() != null ? View.VISIBLE : View.GONE);
        add.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The callback is read from the model when the tap happens, so a model swapped in
                // by setPhotos is the one used.
                getPhotos().getSessionDetailMainCallback().bottomButtonClicked(4);
            }
        });
    }
}
