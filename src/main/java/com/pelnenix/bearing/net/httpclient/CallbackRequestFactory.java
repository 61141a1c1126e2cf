package com.pelnenix.bearing.net.httpclient;

import org.json.JSONObject;

/**
 * Makes requests whose outcome goes to a callback; the caller adds them to the NetworkQueue.
 */
public class CallbackRequestFactory {

    /**
     * Only builds the request; nothing is sent until it is added to the queue.
     */
    public static NetworkQueue.CallbackRequest createRequest(int method, String url, HttpClientResultCallback callback, JSONObject body) {
        return new NetworkQueue.CallbackRequest(method, url, callback, body);
    }
}
