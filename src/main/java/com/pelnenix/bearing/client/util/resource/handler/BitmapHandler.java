/*
 * Gives back an image at once when it exists, and otherwise returns the placeholder and queues a
 * fetch. When the fetch succeeds and a target view was given, the drawable is set on that view on
 * the main thread.
 */
package com.pelnenix.bearing.client.util.resource.handler;

import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;

import com.pelnenix.bearing.client.util.resource.loadable.ILoadable;
import com.pelnenix.view.IThemeable;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Fetches missing images on a background thread and hands them to their views on the main thread.
 */
public class BitmapHandler implements ILoadableHandler {
    /**
     * Shared by every handler: at most two fetches run at once and the rest wait in the queue.
     */
    private static final ExecutorService FETCHER = Executors.newFixedThreadPool(2);

    private final Resources resources;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public BitmapHandler(Resources resources) {
        this.resources = resources;
    }

    @Override
    public Drawable load(ILoadable loadable, Drawable placeholder) {
        // There is no target here, so the fetch still runs but nothing is shown. A later load
        // finds the image existing.
        return load(loadable, null, placeholder);
    }

    @Override
    public Drawable load(final ILoadable loadable, final View target, Drawable placeholder) {
        // A null loadable gives the placeholder and starts no fetch.
        if (loadable == null) {
            return placeholder;
        }
        if (loadable.exists()) {
            return loadable.getDrawable(resources);
        }
        FETCHER.execute(new Runnable() {
            @Override
            public void run() {
                // A failed fetch, or one without a target, posts nothing. Each load of a missing
                // image queues its own fetch, even for the same image.
                if (loadable.fetch() && target != null) {
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            // The drawable is read here, on the main thread, after the fetch has
                            // finished.
                            show(target, loadable.getDrawable(resources));
                        }
                    });
                }
            }
        });
        return placeholder;
    }

    private static void show(View target, Drawable drawable) {
        // IThemeable is tested first, so a view that is both gets setThemedImage. Other kinds of
        // view are left unchanged.
        if (target instanceof IThemeable) {
            ((IThemeable) target).setThemedImage(drawable);
        } else if (target instanceof ImageView) {
            ((ImageView) target).setImageDrawable(drawable);
        }
    }
}
