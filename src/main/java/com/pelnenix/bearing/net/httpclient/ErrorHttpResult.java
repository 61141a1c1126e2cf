/*
 * Carries a failed request's HubError together with its HTTP status code.
 */
package com.pelnenix.bearing.net.httpclient;

import com.pelnenix.bearing.client.global.service.HubError;

public final class ErrorHttpResult extends HttpResult {
    public final HubError error;

    public ErrorHttpResult(HubError error, int statusCode) {
        super(statusCode);
        this.error = error;
    }
}
