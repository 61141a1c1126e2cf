/*
 * Builds one Glide request from an Options value and delivers it to an ImageView, using the view's
 * context, or to a custom target, using the application context. Default options use Glide's
 * automatic disk caching and the memory cache, with no placeholder or fade.
 */
package com.pelnenix.bearing.client.util;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.Target;
import com.pelnenix.bearing.client.ApplicationDelegate;

/**
 * Loads remote images into views with Glide.
 */
public class ImageLoader {

    /**
     * How an image is loaded; callers set the fields they need.
     */
    public static class Options {
        /** Shown while loading and when the image can't be had; 0 for none. */
        public int placeHolderId;
        public boolean crossFade;
        public boolean skipMemoryCache;
        public DiskCacheStrategy diskCacheStrategy = DiskCacheStrategy.AUTOMATIC;
    }

    public static void loadImage(ImageView imageView, String url) {
        loadImage(imageView, url, new Options());
    }

    public static void loadImage(ImageView imageView, String url, Options options) {
        request(imageView.getContext(), url, options).into(imageView);
    }

    public static void loadImage(Target<Drawable> target, String url, Options options) {
        // The application context ties the load to the app's lifetime rather than to any screen,
        // which suits targets with no view.
        request(ApplicationDelegate.getContext(), url, options).into(target);
    }

    private static RequestBuilder<Drawable> request(Context context, String url, Options options) {
        RequestOptions requestOptions = new RequestOptions()
                .skipMemoryCache(options.skipMemoryCache)
                .diskCacheStrategy(options.diskCacheStrategy);
        // One resource serves as both the loading placeholder and the error image; 0 sets neither.
        if (options.placeHolderId != 0) {
            requestOptions = requestOptions.placeholder(options.placeHolderId).error(options.placeHolderId);
        }
        RequestBuilder<Drawable> builder = Glide.with(context).load(url).apply(requestOptions);
        // Cross-fade is added only on request; otherwise Glide's default transition applies.
        return options.crossFade ? builder.transition(DrawableTransitionOptions.withCrossFade()) : builder;
    }
}
