/*
 * Wraps a drawable resource id. The image is always available, so there is nothing to fetch and no
 * file behind it.
 */
package com.pelnenix.bearing.client.util.resource.loadable;

import android.content.res.Resources;
import android.graphics.drawable.Drawable;

/**
 * An image bundled with the app.
 */
public class ResLoadable implements ILoadable {
    private final int resourceId;

    public ResLoadable(int resourceId) {
        this.resourceId = resourceId;
    }

    @Override
    public boolean exists() {
        return true;
    }

    @Override
    public String getAssetPath() {
        // There is no local file, so callers that read paths, such as SizedLoadable, get null for
        // it.
        return null;
    }

    @Override
    public Drawable getDrawable(Resources resources) {
        return resources.getDrawable(resourceId);
    }

    @Override
    public boolean fetch() {
        // Reports success without doing any work, because the resource is always present.
        return true;
    }
}
