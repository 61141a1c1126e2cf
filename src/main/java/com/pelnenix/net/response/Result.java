package com.pelnenix.net.response;

import org.json.JSONException;
import org.json.JSONTokener;

/**
 * A response body: getObject() reads it as JSON (an object or an array) when it is, else it is the
 * text; toString() is the text as received.
 */
public class Result {
    private final String body;

    public Result(String body) {
        this.body = body;
    }

    public Object getObject() {
        try {
            Object value = new JSONTokener(body).nextValue();
            // A JSON string such as "\"abc\"" is returned as the raw body, quotes included.
            // Unquoted text also comes back as the body. Only the first value is read, and what
            // follows it is ignored.
            return value instanceof String ? body : value;
        } catch (JSONException e) {
            return body;
        }
    }

    @Override
    public String toString() {
        return body;
    }
}
