package com.pelnenix.bearing.net.httpclient;

/**
 * What a dispatched request came back with.
 */
public class HttpResult {
    /**
     * Set once; a subclass adds the body that came with it.
     */
    public final int statusCode;

    public HttpResult(int statusCode) {
        this.statusCode = statusCode;
    }
}
