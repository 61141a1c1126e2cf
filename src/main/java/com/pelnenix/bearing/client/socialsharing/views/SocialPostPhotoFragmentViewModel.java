package com.pelnenix.bearing.client.socialsharing.views;

import android.databinding.BaseObservable;
import android.graphics.Bitmap;
import android.net.Uri;

import com.pelnenix.bearing.client.util.BitmapTransformer;

/**
 * The photo attached to a post, if any, and its thumbnail.
 */
public class SocialPostPhotoFragmentViewModel extends BaseObservable {

    private Uri uri;
    private Bitmap thumbnail;

    public Uri getUri() {
        return uri;
    }

    public Bitmap getThumbnail() {
        return thumbnail;
    }

    public boolean hasPhoto() {
        return uri != null;
    }

    /**
     * Attaches the picture at the URI's path, or removes the photo for null.
     */
    public void setPhoto(Uri uri) {
        this.uri = uri;
        // The thumbnail is decoded from the file at each change, on the calling thread. An
        // unreadable file leaves a URI with a null thumbnail.
        thumbnail = uri != null ? BitmapTransformer.getSizedBitmap(uri.getPath()) : null;
        // Refreshes every bound property at once.
        notifyChange();
    }
}
