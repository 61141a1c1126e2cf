package com.pelnenix.bearing.client.util.resource.loadable;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import com.pelnenix.bearing.client.util.BitmapTransformer;

import java.io.File;

/**
 * An image kept in a local file once fetched. invalidate() drops the file, so the next load
 * fetches the image again.
 */
public abstract class BaseLoadable implements ILoadable {

    @Override
    public boolean exists() {
        String path = getAssetPath();
        // No path, as with a resource or a missing url, counts as missing.
        return path != null && new File(path).exists();
    }

    @Override
    public Drawable getDrawable(Resources resources) {
        // Null when the file is missing.
        Bitmap bitmap = exists() ? BitmapTransformer.getSizedBitmap(getAssetPath()) : null;
        return bitmap != null ? new BitmapDrawable(resources, bitmap) : null;
    }

    public void invalidate() {
        String path = getAssetPath();
        if (path != null) {
            // A failed delete is ignored; exists() still tells whether the file is there.
            new File(path).delete();
        }
    }
}
