package com.pelnenix.bearing.client.eventguide.model;

import com.pelnenix.net.response.Result;

/**
 * What a comment list is about: the feed item (a post as the feed gave it) whose comments it
 * shows.
 */
public class CommentValuesModel {
    /**
     * Fixed at construction, so the list's feed item cannot change later.
     */
    private final Result feedItem;

    public CommentValuesModel(Result feedItem) {
        this.feedItem = feedItem;
    }

    public Result getFeedItem() {
        return feedItem;
    }
}
