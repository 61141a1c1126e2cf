package com.pelnenix.bearing.net.httpclient;

import android.content.ContentValues;
import android.content.Context;

import com.android.volley.Request;
import com.android.volley.VolleyError;
import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.global.service.HubError;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.net.response.Result;

import org.json.JSONObject;

import java.util.Map;
import java.util.UUID;

/**
 * A request made by CompassHttpClient, sent when dispatched. Its outcome goes to a new instance of
 * the given callback class; a failure the callback would retry is stored for the selected event,
 * and retryStored sends it again later.
 */
public class HttpRequest extends HttpDispatch implements HttpRequestDetails {
    private final int httpMethod;
    private final String url;
    private final Map<String, String> headers;
    private final JSONObject body;
    private final JSONObject context;

    HttpRequest(int httpMethod, String url, Map<String, String> headers, JSONObject body, JSONObject context) {
        this.httpMethod = httpMethod;
        this.url = url;
        this.headers = headers;
        this.body = body;
        this.context = context;
    }

    @Override
    public int httpMethod() {
        return httpMethod;
    }

    @Override
    public String url() {
        return url;
    }

    @Override
    public JSONObject body() {
        return body;
    }

    @Override
    public JSONObject context() {
        return context;
    }

    /**
     * Sends the request; a null class gets the default callback, which only decides retries.
     */
    @Override
    public void dispatch(final Class<? extends Callback> callbackClass) {
        // When the name yields no callback, the default Callback is used.
        Callback named = callbackClass != null ? getCallbackFromName(callbackClass.getName()) : null;
        final Callback callback = named != null ? named : new Callback();
        // GET and DELETE carry their parameters in the url.
        JSONObject sentBody = httpMethod == Request.Method.GET || httpMethod == Request.Method.DELETE ? null : body;
        NetworkQueue.CallbackRequest request = new NetworkQueue.CallbackRequest(httpMethod, url, new HttpClientResultCallback<String>() {
            @Override
            public void didStartRequest() {
            }

            @Override
            public void didFinishRequest(int statusCode, HttpHeaders responseHeaders, String result) {
                // The body is parsed before the callback sees it.
                callback.onComplete(HttpRequest.this, new JsonHttpResult(statusCode, new Result(result).getObject()));
            }

            @Override
            public void didFinishWithError(HubError error) {
                VolleyError cause = (VolleyError) error.getException();
                // 0 when the failure came with no HTTP response.
                ErrorHttpResult errorResult = new ErrorHttpResult(error, cause != null && cause.networkResponse != null ? cause.networkResponse.statusCode : 0);
                if (callback.shouldRetry(HttpRequest.this, errorResult)) {
                    // The request is stored before onError runs. It keeps the callback's own
                    // class, so a retry goes to the same kind of callback.
                    storeForRetry(callback.getClass());
                }
                callback.onError(HttpRequest.this, errorResult);
            }
        }, sentBody);
        request.addAllHeaders(headers);
        NetworkQueue.getInstance().addToRequestQueue(request);
    }

    /**
     * Keeps a failed request under the selected event's retry store, with the name of the callback
     * class to use when it is sent again.
     */
    private void storeForRetry(Class<? extends Callback> callbackClass) {
        String eventOid = Event.getSelectedEventOid();
        // With no selected event the failure is not stored and never retried.
        if (eventOid == null) {
            return;
        }
        ContentValues row = new ContentValues();
        // A fresh random oid for each stored failure, so a request that fails twice is stored
        // twice.
        row.put("oid", UUID.randomUUID().toString());
        row.put("httpMethod", httpMethod);
        row.put("url", url);
        row.put("body", body != null ? body.toString() : null);
        row.put("context", context != null ? context.toString() : null);
        row.put("callbackClassName", callbackClass.getName());
        // Stored under the event selected at the moment of failure.
        ApplicationDelegate.getContext().getContentResolver().insert(HttpRetryContentProvider.getUri(eventOid).build(), row);
    }

    /**
     * Sends again, with fresh headers, every request stored for retry in the event, and drops it
     * from the store (a new failure stores it anew).
     */
    public static void retryStored(String eventOid) {
        Context context = ApplicationDelegate.getContext();
        for (CachedHttpRetry retry : CachedHttpRetry.entries(context, eventOid)) {
            Callback callback = getCallbackFromName(retry.callbackClassName());
            // A stored class name that yields no callback falls back to the default one.
            CompassHttpClient.recreateRequest(retry).dispatch(callback != null ? callback.getClass() : null);
            // Dropped once queued, before its outcome is known; a new failure stores it again
            // under a new oid.
            retry.delete(context);
        }
    }
}
