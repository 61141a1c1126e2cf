/*
 * A Glide target that, when tint is on, recolours each loaded drawable before the image view shows
 * it.
 */
package com.pelnenix.view.glide;

import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.support.annotation.Nullable;
import android.widget.ImageView;

import com.bumptech.glide.request.target.DrawableImageViewTarget;

/**
 * Loads a picture into an image view, tinted with the colour when asked to tint.
 */
public class TintableTarget extends DrawableImageViewTarget {
    private final boolean tint;
    private final int tintColorRes;

    public TintableTarget(ImageView view, boolean tint, int tintColorRes) {
        super(view);
        this.tint = tint;
        this.tintColorRes = tintColorRes;
    }

    @Override
    protected void setResource(@Nullable Drawable resource) {
        if (resource != null && tint) {
            // mutate() gives this drawable its own state, so the filter does not spread to others
            // sharing it. SRC_IN keeps the picture's shape and replaces its colour with the tint.
            resource.mutate().setColorFilter(view.getResources().getColor(tintColorRes), PorterDuff.Mode.SRC_IN);
        }
        super.setResource(resource);
    }
}
