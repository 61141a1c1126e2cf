package com.pelnenix.bearing.client.navigation.access;

/**
 * No screen or app opens the URL.
 */
public class NullIntentException extends Exception {
    /**
     * The message names the URL, so a logged warning shows which link failed.
     */
    public NullIntentException(String url) {
        super("nothing opens " + url);
    }
}
