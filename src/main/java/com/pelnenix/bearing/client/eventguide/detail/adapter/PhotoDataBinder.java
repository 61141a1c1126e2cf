/*
 * Binds one list row that holds a strip of photo thumbnails, a loading spinner and an add button.
 * The photos model and the loading flag are the binder's state; setPhotos and setLoading replace
 * them and call notifyBinderDataSetChanged so the row is bound again. Each bind rebuilds the strip
 * from the model's current photo list, then sets the spinner from the flag and hides the add
 * button, which subclasses may show after calling this method.
 */
package com.pelnenix.bearing.client.eventguide.detail.adapter;

import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.global.adapter.RecyclerViewDataBindAdapter;
import com.pelnenix.bearing.client.global.adapter.RecyclerViewDataBinder;
import com.pelnenix.bearing.client.model.Asset;
import com.pelnenix.bearing.client.model.DetailPhotosModel;
import com.pelnenix.bearing.client.util.ImageLoader;

/**
 * The photos of an entity (of a table, by oid), in a row of thumbnails, with a spinner while they
 * load.
 */
public class PhotoDataBinder extends RecyclerViewDataBinder<RecyclerView.ViewHolder> {
    private DetailPhotosModel photos;
    /**
     * Read on every bind to show or hide the spinner; changing it only through setLoading is what
     * triggers the rebind.
     */
    private boolean loading;

    public PhotoDataBinder(RecyclerViewDataBindAdapter adapter, DetailPhotosModel photos, String tableName, String oid, FragmentActivity activity) {
        super(adapter);
        this.photos = photos;
    }

    public void setLoading(boolean loading) {
        this.loading = loading;
        notifyBinderDataSetChanged();
    }

    public void setPhotos(DetailPhotosModel photos) {
        this.photos = photos;
        notifyBinderDataSetChanged();
    }

    /**
     * Lets subclasses reach the current model at bind or tap time, after setPhotos may have
     * replaced it.
     */
    protected DetailPhotosModel getPhotos() {
        return photos;
    }

    @Override
    public RecyclerView.ViewHolder newViewHolder(ViewGroup parent) {
        return new RecyclerView.ViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.detail_photos_row, parent, false)) {
        };
    }

    @Override
    public void bindViewHolder(RecyclerView.ViewHolder holder, int position) {
        LinearLayout strip = (LinearLayout) holder.itemView.findViewById(R.id.detail_photos_strip);
        // Holders are reused, so the strip is cleared first; without this a rebind would append a
        // second copy of every thumbnail. Photos must be set before the row is bound, since the
        // loop reads them directly.
        strip.removeAllViews();
        for (Asset photo : photos.getAllPhotos()) {
            ImageView thumbnail = (ImageView) LayoutInflater.from(strip.getContext()).inflate(R.layout.detail_photo_thumbnail, strip, false);
            // Keys the photo's oid on the view under the strip's id, so code that gets a thumbnail
            // can tell which photo it shows.
            thumbnail.setTag(R.id.detail_photos_strip, photo.getOid());
            // Uses the thumbnail URL when there is one, otherwise falls back to the full asset
            // URL.
            ImageLoader.loadImage(thumbnail, photo.getThumbnailUrl() != null ? photo.getThumbnailUrl() : photo.getAssetUrl());
            strip.addView(thumbnail);
        }
        holder.itemView.findViewById(R.id.detail_photos_loading).setVisibility(loading ? View.VISIBLE : View.GONE);
        // Hidden here on every bind; SessionPhotoDataBinder shows it again after calling this
        // method.
        holder.itemView.findViewById(R.id.detail_photos_add).setVisibility(View.GONE);
    }

    @Override
    public int getItemCount() {
        // Always one row, even with no photos, so the spinner and the add button have a place to
        // appear.
        return 1;
    }
}
