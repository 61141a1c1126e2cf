package com.pelnenix.bearing.net.httpclient;

/**
 * A successful result with its body read as JSON (an object or an array) or, if it is not JSON,
 * as text.
 */
public final class JsonHttpResult extends HttpResult {
    /**
     * A JSONObject, a JSONArray or a String; callers must check which before casting.
     */
    public final Object json;

    public JsonHttpResult(int statusCode, Object json) {
        super(statusCode);
        this.json = json;
    }
}
