package com.pelnenix.bearing.client.eventguide.activityfeed.presentation;

import com.pelnenix.bearing.client.eventguide.model.ShareComment;
import com.pelnenix.bearing.net.httpclient.HttpClientResultCallback;

/**
 * An option the user picked on a post or comment of the feed: the item's oid, its type (such as
 * "typeComment"), the item, and who hears the answer (may be null).
 */
public class ActivityFeedPostOptionRequest {
    /**
     * Becomes a path segment of the report URL.
     */
    final String oid;
    final String type;
    final ShareComment shareComment;
    /**
     * May be null. The handler checks it before passing the server's answer on.
     */
    final HttpClientResultCallback callback;

    public ActivityFeedPostOptionRequest(String oid, String type, ShareComment shareComment, HttpClientResultCallback callback) {
        this.oid = oid;
        this.type = type;
        this.shareComment = shareComment;
        this.callback = callback;
    }
}
