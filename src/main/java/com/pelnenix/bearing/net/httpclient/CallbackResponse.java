/*
 * Keeps a finished upload's outcome as fixed values. toString gives the body, so printing or
 * joining the object yields the response text, which may be null.
 */
package com.pelnenix.bearing.net.httpclient;

/**
 * A finished upload's status, headers and body; toString() is the body.
 */
public class CallbackResponse {
    private final int statusCode;
    private final HttpHeaders headers;
    private final String body;

    public CallbackResponse(int statusCode, HttpHeaders headers, String body) {
        this.statusCode = statusCode;
        this.headers = headers;
        this.body = body;
    }

    public int getStatusCode() {
        return statusCode;
    }

    public HttpHeaders getHeaders() {
        return headers;
    }

    @Override
    public String toString() {
        return body;
    }
}
