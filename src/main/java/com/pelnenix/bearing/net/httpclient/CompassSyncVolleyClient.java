/*
 * Turns a queued callback request into a blocking call. execute puts the request on the direct
 * queue, then waits on a latch until a callback fills a one-slot holder or 30 seconds pass.
 * Success and error both become a CompassHttpResult. A timeout or an interrupt cancels the request
 * and returns a timeout error with status 0.
 */
package com.pelnenix.bearing.net.httpclient;

import com.android.volley.Request;
import com.android.volley.VolleyError;
import com.pelnenix.bearing.client.global.service.HubError;
import com.pelnenix.net.response.Result;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Sends a request and waits for its outcome; it blocks, so it runs off the main thread.
 */
class CompassSyncVolleyClient {
    private static final long TIMEOUT_SECONDS = 30;

    /** Headers added to every request of this client. */
    final Map<String, String> headers = new HashMap<>();

    CompassHttpResult getWithResult(String url) {
        return execute(Request.Method.GET, url, null);
    }

    CompassHttpResult putWithResult(String url, JSONObject body) {
        return execute(Request.Method.PUT, url, body);
    }

    CompassHttpResult postWithResult(String url, JSONObject body) {
        return execute(Request.Method.POST, url, body);
    }

    CompassHttpResult deleteWithResult(String url, JSONObject body) {
        return execute(Request.Method.DELETE, url, body);
    }

    private CompassHttpResult execute(int method, String url, JSONObject body) {
        final CountDownLatch done = new CountDownLatch(1);
        // A one-element array lets the anonymous callback hand its result back to the waiting
        // thread.
        final CompassHttpResult[] outcome = new CompassHttpResult[1];
        NetworkQueue.CallbackRequest request = new NetworkQueue.CallbackRequest(method, url, new HttpClientResultCallback<String>() {
            @Override
            public void didStartRequest() {
            }

            @Override
            public void didFinishRequest(int statusCode, HttpHeaders responseHeaders, String result) {
                outcome[0] = new CompassHttpResult(statusCode, new Result(result), null);
                done.countDown();
            }

            @Override
            public void didFinishWithError(HubError error) {
                VolleyError cause = (VolleyError) error.getException();
                // An error response keeps its HTTP status, for example 404; a failure with no
                // response gives 0.
                int statusCode = cause != null && cause.networkResponse != null ? cause.networkResponse.statusCode : 0;
                outcome[0] = new CompassHttpResult(statusCode, null, error);
                done.countDown();
            }
        }, body);
        request.addAllHeaders(headers);
        NetworkQueue.getInstance().addToDirectQueue(request);
        try {
            // await returns false when the time runs out, which falls through to the timeout
            // result.
            if (done.await(TIMEOUT_SECONDS, TimeUnit.SECONDS)) {
                return outcome[0];
            }
        } catch (InterruptedException e) {
            // Restores the interrupt flag so the caller can still see it.
            Thread.currentThread().interrupt();
        }
        // Volley does not deliver to a cancelled request, so a late answer cannot reach the
        // callback after this result is returned.
        request.cancel();
        return new CompassHttpResult(0, null, new HubError(HubError.HubErrorCode.NETWORK_REQUEST_TIMEOUT, "no response from " + url));
    }
}
