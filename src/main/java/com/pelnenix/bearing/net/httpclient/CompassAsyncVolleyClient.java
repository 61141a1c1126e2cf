/*
 * Builds Volley requests from a method, a url, an optional JSON body and a callback, adds this
 * client's stored headers, and puts each request on the shared NetworkQueue. getFile builds its
 * own byte request, so the body comes back as raw bytes together with the status and headers.
 */
package com.pelnenix.bearing.net.httpclient;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

/**
 * Sends requests whose outcome goes to a callback on the main thread.
 */
class CompassAsyncVolleyClient {
    /**
     * Headers for every later request of this client; calling addHeader again with the same name
     * replaces the value.
     */
    private final Map<String, String> headers = new HashMap<>();

    void addHeader(String name, String value) {
        headers.put(name, value);
    }

    private void send(int method, String url, JSONObject body, HttpClientResultCallback callback) {
        NetworkQueue.CallbackRequest request = new NetworkQueue.CallbackRequest(method, url, callback, body);
        request.addAllHeaders(headers);
        NetworkQueue.getInstance().addToRequestQueue(request);
    }

    void get(String url, HttpClientResultCallback callback) {
        // GET, the one-argument POST and DELETE send no body.
        send(Request.Method.GET, url, null, callback);
    }

    void post(String url, HttpClientResultCallback callback) {
        send(Request.Method.POST, url, null, callback);
    }

    void post(String url, JSONObject body, HttpClientResultCallback callback) {
        send(Request.Method.POST, url, body, callback);
    }

    void put(String url, JSONObject body, HttpClientResultCallback callback) {
        send(Request.Method.PUT, url, body, callback);
    }

    void delete(String url, HttpClientResultCallback callback) {
        send(Request.Method.DELETE, url, null, callback);
    }

    /**
     * Downloads a file; the callback gets its bytes.
     */
    void getFile(String url, final Map<String, String> fileHeaders, final HttpClientResultCallback<byte[]> callback) {
        // The start is reported on the caller's thread, before the request is queued.
        callback.didStartRequest();
        NetworkQueue.getInstance().addToRequestQueue(new Request<byte[]>(Request.Method.GET, NetworkQueue.mapped(url), null) {
            private int statusCode;
            private HttpHeaders responseHeaders;

            {
                // Downloaded files skip Volley's cache.
                setShouldCache(false);
            }

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                // Standard headers go in first, then this client's, then fileHeaders, so a later
                // map's value wins on a shared name.
                Map<String, String> all = NetworkQueue.standardHeaders();
                all.putAll(headers);
                if (fileHeaders != null) {
                    all.putAll(fileHeaders);
                }
                return all;
            }

            @Override
            protected Response<byte[]> parseNetworkResponse(NetworkResponse response) {
                // parseNetworkResponse runs before deliverResponse, so the status and headers
                // saved here are what the callback receives with the bytes.
                statusCode = response.statusCode;
                responseHeaders = HttpHeaders.from(response.headers);
                // A null cache entry, in line with caching being turned off.
                return Response.success(response.data, null);
            }

            @Override
            protected void deliverResponse(byte[] response) {
                callback.didFinishRequest(statusCode, responseHeaders, response);
            }

            @Override
            public void deliverError(VolleyError error) {
                // The Volley error is turned into a HubError before the callback sees it.
                callback.didFinishWithError(NetworkQueue.toHubError(error));
            }
        });
    }
}
