package com.pelnenix.bearing.net.httpclient;

import com.pelnenix.bearing.client.global.service.HubError;

/**
 * Told how a request went: it started, then either finished with the server's status, headers and
 * result, or failed.
 */
public interface HttpClientResultCallback<T> {
    /**
     * Called before the request is sent.
     */
    void didStartRequest();

    void didFinishRequest(int statusCode, HttpHeaders headers, T result);

    /**
     * In the clients here, each request ends with either didFinishRequest or this.
     */
    void didFinishWithError(HubError error);
}
