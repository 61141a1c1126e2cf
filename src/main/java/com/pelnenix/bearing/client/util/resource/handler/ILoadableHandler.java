package com.pelnenix.bearing.client.util.resource.handler;

import android.graphics.drawable.Drawable;
import android.view.View;

import com.pelnenix.bearing.client.util.resource.loadable.ILoadable;

/**
 * Turns loadables into drawables, fetching those that don't exist yet.
 */
public interface ILoadableHandler {
    /**
     * The image if it exists, otherwise the placeholder while the image is fetched.
     */
    Drawable load(ILoadable loadable, Drawable placeholder);

    /**
     * As load, and once a missing image arrives it is set on the target view.
     */
    Drawable load(ILoadable loadable, View target, Drawable placeholder);
}
