package com.pelnenix.exception;

/**
 * The comments of a post could not be had from the server; the status code says why, when the
 * server answered (0 when it did not).
 */
public class CommentServerException extends Exception {
    private final int statusCode;

    public CommentServerException() {
        this(0);
    }

    public CommentServerException(int statusCode) {
        // For example, 503 gives "Comments unavailable (503)", and 0 gives "Comments unavailable".
        super("Comments unavailable" + (statusCode != 0 ? " (" + statusCode + ")" : ""));
        this.statusCode = statusCode;
    }

    public int getStatusCode() {
        return statusCode;
    }
}
