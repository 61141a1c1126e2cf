package com.pelnenix.bearing.client.util.resource;

/**
 * Storage bucket URLs as the hub gives them.
 */
public class BucketUtil {

    /**
     * The hub flags a thumbnail kept in the thumbnail bucket with "{thumb}" in its URL; the URL to
     * load names that bucket ("thumbs").
     */
    public static String parseThumbBucketFlag(String url) {
        // Every occurrence is replaced, and null stays null.
        return url != null ? url.replace("{thumb}", "thumbs") : null;
    }
}
