package com.pelnenix.bearing.net.httpclient;

import com.pelnenix.bearing.client.global.service.HubError;
import com.pelnenix.net.response.Result;

/**
 * A synchronous request's outcome: the HTTP status (0 when no response came), the body, and the
 * error when it failed.
 */
public class CompassHttpResult {
    /**
     * 0 when no response came, as on a timeout.
     */
    private final int statusCode;
    /**
     * Null whenever the sync client sets an error, so callers check the error first.
     */
    private final Result result;
    private final HubError error;

    public CompassHttpResult(int statusCode, Result result, HubError error) {
        this.statusCode = statusCode;
        this.result = result;
        this.error = error;
    }

    public int getStatusCode() {
        return statusCode;
    }

    public Result getResult() {
        return result;
    }

    public HubError getError() {
        return error;
    }
}
