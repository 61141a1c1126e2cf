/*
 * Sizes another loadable's image and falls back to a second loadable. Existence, path and fetch
 * follow the image when there is one, and the fallback only when the image is null.
 */
package com.pelnenix.bearing.client.util.resource.loadable;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

/**
 * An image drawn at a fixed size (dp), with a fallback shown while the image is missing.
 */
public class SizedLoadable extends BaseLoadable {
    private final ILoadable image;
    private final ILoadable fallback;
    private final int width;
    private final int height;

    public SizedLoadable(ILoadable image, ILoadable fallback, int width, int height) {
        this.image = image;
        this.fallback = fallback;
        this.width = width;
        this.height = height;
    }

    @Override
    public boolean exists() {
        // When image is null, fallback must not be null.
        return image != null ? image.exists() : fallback.exists();
    }

    @Override
    public String getAssetPath() {
        return image != null ? image.getAssetPath() : fallback.getAssetPath();
    }

    @Override
    public Drawable getDrawable(Resources resources) {
        // The fallback is drawn whenever the image has not been fetched yet.
        Drawable drawable = image != null && image.exists() ? image.getDrawable(resources) : fallback.getDrawable(resources);
        if (drawable instanceof BitmapDrawable) {
            // Converts dp to pixels: a width of 48 at density 2.0 gives 96 px.
            float density = resources.getDisplayMetrics().density;
            Bitmap scaled = Bitmap.createScaledBitmap(((BitmapDrawable) drawable).getBitmap(),
                    Math.round(width * density), Math.round(height * density), true);
            return new BitmapDrawable(resources, scaled);
        }
        // Drawables that are not bitmaps, such as some resource drawables, are returned at their
        // own size.
        return drawable;
    }

    @Override
    public boolean fetch() {
        // Fetches the image and never the fallback, unless there is no image.
        return image != null ? image.fetch() : fallback.fetch();
    }

    @Override
    public void invalidate() {
        // Only the image's file is dropped. The fallback, and any image that is not a
        // BaseLoadable, are left untouched.
        if (image instanceof BaseLoadable) {
            ((BaseLoadable) image).invalidate();
        }
    }
}
