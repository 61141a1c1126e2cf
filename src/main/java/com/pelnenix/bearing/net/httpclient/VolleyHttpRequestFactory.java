/*
 * Makes each request as a plain HttpRequest from the method, URL, headers, body and context it is
 * given.
 */
package com.pelnenix.bearing.net.httpclient;

import org.json.JSONObject;

import java.util.Map;

/**
 * Makes requests that the NetworkQueue sends.
 */
class VolleyHttpRequestFactory extends CompassHttpRequestFactory {

    @Override
    protected HttpRequest factory(int httpMethod, String url, Map<String, String> headers, JSONObject body, JSONObject context) {
        return new HttpRequest(httpMethod, url, headers, body, context);
    }
}
