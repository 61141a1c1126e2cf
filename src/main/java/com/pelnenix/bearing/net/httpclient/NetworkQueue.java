/*
 * Keeps two Volley request queues, neither of which caches, and defines the request types that go
 * on them. getInstance keeps one NetworkQueue per ApplicationDelegate context and stops both old
 * queues when that context changes. Requests given to addToRequestQueue are delivered on the main
 * thread. Requests given to addToDirectQueue are delivered on a single background thread. Each
 * request type here adds standardHeaders, passes its URL through mapped and turns caching off.
 * CallbackRequest reports to its callback and turns failures into HubErrors through toHubError.
 */
package com.pelnenix.bearing.net.httpclient;

import android.content.Context;

import com.android.volley.AuthFailureError;
import com.android.volley.ExecutorDelivery;
import com.android.volley.NetworkResponse;
import com.android.volley.NoConnectionError;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.BasicNetwork;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.NoCache;
import com.android.volley.toolbox.StringRequest;
import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.global.helper.WebServiceClientHelper;
import com.pelnenix.bearing.client.global.service.HubError;
import com.pelnenix.bearing.client.model.User;
import com.pelnenix.bearing.net.NetworkAvailabilityCheck;
import com.pelnenix.util.testing.CalabashHelper;

import org.json.JSONObject;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executors;

/**
 * The app's Volley request queues. Requests added here deliver their results on the main thread;
 * the synchronous client's deliver on the network thread, so a background caller can wait for
 * them. Responses are not cached.
 */
public class NetworkQueue {
    /**
     * Replaced whenever ApplicationDelegate's context is a different object; the comparison is by
     * identity, not equals.
     */
    private static NetworkQueue instance;

    /**
     * Kept only so getInstance can tell whether the application has changed.
     */
    private final Context context;
    private final RequestQueue queue;
    private final RequestQueue directQueue;

    private NetworkQueue(Context context) {
        this.context = context;
        // This RequestQueue constructor uses Volley's default pool of network threads and delivers
        // results through the main looper.
        queue = new RequestQueue(new NoCache(), new BasicNetwork(new HurlStack()));
        // A queue dispatches nothing until it is started, so both queues are started here and
        // requests can be added as soon as getInstance returns.
        queue.start();
        // Two network threads, and deliveries run one at a time on a single executor thread rather
        // than the main thread. A background caller can therefore block waiting for a result
        // without needing the main thread.
        directQueue = new RequestQueue(new NoCache(), new BasicNetwork(new HurlStack()), 2,
                new ExecutorDelivery(Executors.newSingleThreadExecutor()));
        directQueue.start();
    }

    /**
     * One queue per application; a host that starts a new application in the same process gets a
     * new queue.
     */
    public static synchronized NetworkQueue getInstance() {
        // Compared with != below, so only the very same context object keeps the current instance.
        Context current = ApplicationDelegate.getContext();
        if (instance == null || instance.context != current) {
            if (instance != null) {
                // The old queues are stopped before the new instance is built; requests still
                // waiting in them are not moved to the new queues.
                instance.queue.stop();
                instance.directQueue.stop();
            }
            instance = new NetworkQueue(current);
        }
        return instance;
    }

    public <T> void addToRequestQueue(Request<T> request) {
        // didStartRequest runs on the caller's thread before the request is queued, and only for a
        // CallbackRequest that has a callback.
        if (request instanceof CallbackRequest && ((CallbackRequest) request).callback != null) {
            ((CallbackRequest) request).callback.didStartRequest();
        }
        queue.add(request);
    }

    <T> void addToDirectQueue(Request<T> request) {
        // Unlike addToRequestQueue, this never calls didStartRequest, even for a CallbackRequest.
        directQueue.add(request);
    }

    /**
     * The headers every request to the servers carries.
     */
    static Map<String, String> standardHeaders() {
        // A new map on each call, so the access token is whatever User holds at the moment of the
        // call.
        Map<String, String> headers = new HashMap<>();
        headers.put("User-Agent", WebServiceClientHelper.getInstance().userAgent());
        headers.put("Udid", WebServiceClientHelper.getInstance().getDeviceUdid());
        headers.put("PelneNix-Release", HttpHeaders.PELNENIX_RELEASE_VALUE);
        headers.put("Accept", "application/json");
        // With no token, the Access-Token header is left out rather than sent empty.
        String accessToken = User.getInstance().getAccessToken();
        if (accessToken != null) {
            headers.put("Access-Token", accessToken);
        }
        return headers;
    }

    /**
     * Maps a Volley failure to the app's error codes.
     */
    static HubError toHubError(VolleyError error) {
        HubError hubError = new HubError();
        hubError.setException(error);
        NetworkResponse response = error.networkResponse;
        // 0 stands for "no answer from the server" and matches none of the status checks below.
        int status = response != null ? response.statusCode : 0;
        // The order of checks decides the code. Offline wins over everything, so a 401 received
        // while the device is offline still becomes DEVICE_OFFLINE.
        if (!NetworkAvailabilityCheck.isNetworkAvailable()) {
            hubError.setStatusCode(HubError.HubErrorCode.DEVICE_OFFLINE);
        } else if (error instanceof TimeoutError) {
            hubError.setStatusCode(HubError.HubErrorCode.NETWORK_REQUEST_TIMEOUT);
        } else if (error instanceof NoConnectionError || (response == null && !(error instanceof ParseError))) {
            hubError.setStatusCode(HubError.HubErrorCode.CONNECT_EXCEPTION);
        } else if (status == 401 || status == 403) {
            hubError.setStatusCode(HubError.HubErrorCode.UNAUTHORIZED_REQUEST);
        } else if (status == 504) {
            hubError.setStatusCode(HubError.HubErrorCode.GATEWAY_TIMEOUT);
        } else {
            hubError.setStatusCode(HubError.HubErrorCode.GENERIC_EXCEPTION);
        }
        // The message is the server's body as text when there is one, otherwise the Volley error's
        // own description.
        hubError.setHubErrorMessage(response != null && response.data != null ? new String(response.data) : error.toString());
        return hubError;
    }

    /**
     * Under integration testing, addresses the servers hand out (such as upload targets) are sent
     * to the test proxy too.
     */
    static String mapped(String url) {
        return CalabashHelper.TESTING_INTEGRATION ? CalabashHelper.mapUrl(url) : url;
    }

    private static String bodyText(NetworkResponse response) {
        try {
            // The charset is taken from the Content-Type response header and defaults to UTF-8. If
            // the named charset is not supported, the platform default is used instead.
            return new String(response.data, HttpHeaderParser.parseCharset(response.headers, "UTF-8"));
        } catch (UnsupportedEncodingException e) {
            return new String(response.data);
        }
    }

    /**
     * A request whose outcome goes to an HttpClientResultCallback: the body as text with the
     * status and headers, or a HubError. A JSON body is sent as application/json.
     */
    public static class CallbackRequest extends Request<String> {
        /**
         * Package-visible so addToRequestQueue can call didStartRequest on it.
         */
        final HttpClientResultCallback callback;
        private final JSONObject body;
        /**
         * Built once, when the request is constructed, so the token is the one held then.
         * addHeader and addAllHeaders can override a standard header that has the same name.
         */
        private final Map<String, String> headers = standardHeaders();
        /**
         * Set by parseNetworkResponse on a network thread and read later by deliverResponse on the
         * delivery thread.
         */
        private int statusCode;
        private HttpHeaders responseHeaders;

        public CallbackRequest(int method, String url, HttpClientResultCallback callback, JSONObject body) {
            // No error listener is given because deliverError is overridden to report to the
            // callback.
            super(method, mapped(url), null);
            this.callback = callback;
            this.body = body;
            setShouldCache(false);
        }

        public void addHeader(String name, String value) {
            headers.put(name, value);
        }

        public void addAllHeaders(Map<String, String> extraHeaders) {
            headers.putAll(extraHeaders);
        }

        @Override
        public Map<String, String> getHeaders() throws AuthFailureError {
            return headers;
        }

        @Override
        public String getBodyContentType() {
            return "application/json; charset=utf-8";
        }

        @Override
        public byte[] getBody() throws AuthFailureError {
            // A null body means the request is sent with no body.
            return body != null ? body.toString().getBytes() : null;
        }

        @Override
        protected Response<String> parseNetworkResponse(NetworkResponse response) {
            statusCode = response.statusCode;
            responseHeaders = HttpHeaders.from(response.headers);
            // The cache entry is null, so nothing from the response is cached.
            return Response.success(bodyText(response), null);
        }

        @Override
        @SuppressWarnings("unchecked")
        protected void deliverResponse(String response) {
            if (callback != null) {
                callback.didFinishRequest(statusCode, responseHeaders, response);
            }
        }

        @Override
        public void deliverError(VolleyError error) {
            if (callback != null) {
                callback.didFinishWithError(toHubError(error));
            }
        }
    }

    /**
     * A JSON request carrying the standard headers.
     */
    public static class CCJsonObjectRequest extends JsonObjectRequest {
        public CCJsonObjectRequest(String url, JSONObject body, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
            // Without an explicit method, JsonObjectRequest uses GET when body is null and POST
            // otherwise.
            super(mapped(url), body, listener, errorListener);
            setShouldCache(false);
        }

        public CCJsonObjectRequest(int method, String url, JSONObject body, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
            super(method, mapped(url), body, listener, errorListener);
            setShouldCache(false);
        }

        @Override
        public Map<String, String> getHeaders() throws AuthFailureError {
            // Rebuilt on each call, so each send carries the current access token.
            return standardHeaders();
        }
    }

    /**
     * A request for text carrying the standard headers.
     */
    public static class CCStringRequest extends StringRequest {
        public CCStringRequest(int method, String url, Response.Listener<String> listener, Response.ErrorListener errorListener) {
            super(method, mapped(url), listener, errorListener);
            setShouldCache(false);
        }

        @Override
        public Map<String, String> getHeaders() throws AuthFailureError {
            return standardHeaders();
        }
    }
}
