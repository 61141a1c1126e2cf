package com.pelnenix.bearing.client.util.resource.loadable;

import android.content.res.Resources;
import android.graphics.drawable.Drawable;

/**
 * An image that may have to be fetched before it can be drawn.
 */
public interface ILoadable {
    /**
     * True when the image can be drawn without the network.
     */
    boolean exists();

    /**
     * The local file holding the image, or null when it has none (a resource).
     */
    String getAssetPath();

    /**
     * The image, or null while it does not exist.
     */
    Drawable getDrawable(Resources resources);

    /**
     * Fetches the image so that it exists; blocks, so it runs off the main thread. False when it
     * can't be had.
     */
    boolean fetch();
}
