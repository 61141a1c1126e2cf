package com.pelnenix.bearing.client.global.controller.list.binder;

import com.pelnenix.bearing.client.util.resource.loadable.ILoadable;

import org.json.JSONObject;

/**
 * Gives a list row's image from its JSON.
 */
public interface ImageBinder {
    ILoadable getLoadable(JSONObject json);

    /**
     * The image view's id in the row layout, or -1 for none.
     */
    int getBoundResource();

    boolean hasLoadableKeys();
}
