package com.pelnenix.exception;

/**
 * A download that can't go on, such as one with no room left to store it. It pauses every queued
 * download.
 */
public class DownloadException extends Exception {
    /**
     * The cause is kept for getCause(); either argument may be null.
     */
    public DownloadException(String message, Throwable cause) {
        super(message, cause);
    }
}
