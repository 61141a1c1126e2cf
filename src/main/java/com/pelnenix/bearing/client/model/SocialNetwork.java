package com.pelnenix.bearing.client.model;

/**
 * Where a post is shared; posts from the app go to the event's own feed.
 */
public enum SocialNetwork {
    /**
     * The only constant, so every SocialNetwork value is this one.
     */
    COMPASS
}
