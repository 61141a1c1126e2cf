package com.pelnenix.bearing.net.httpclient;

import org.json.JSONObject;

/**
 * What a request is: its method (0 GET, 1 POST, 2 PUT, 3 DELETE), url, body, and the context the
 * caller attached for its callback.
 */
public interface HttpRequestDetails {
    /**
     * The codes match Volley's Request.Method values for these four methods.
     */
    int httpMethod();

    String url();

    JSONObject body();

    JSONObject context();
}
