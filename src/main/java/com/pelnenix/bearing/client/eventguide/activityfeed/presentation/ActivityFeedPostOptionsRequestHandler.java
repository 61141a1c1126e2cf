/*
 * Reports one feed item. It builds the shares URL with the item's oid and "report" appended, sends
 * a JSON body holding the request's type through CompassHubHandler.doCreate, and shows a toast for
 * the outcome. The request's own callback, when not null, then receives the same result or error.
 */
package com.pelnenix.bearing.client.eventguide.activityfeed.presentation;

import android.widget.Toast;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.global.service.CompassUriBuilder;
import com.pelnenix.bearing.client.global.service.HubError;
import com.pelnenix.bearing.net.httpclient.HttpClientResultCallback;
import com.pelnenix.bearing.net.httpclient.HttpHeaders;
import com.pelnenix.bearing.net.queue.CompassHubHandler;
import com.pelnenix.util.CCLogger;
import com.pelnenix.util.ThreadSafeToast;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sends the option picked on a feed item: the item is reported to the event's moderators.
 */
public class ActivityFeedPostOptionsRequestHandler {
    private static final String TAG = ActivityFeedPostOptionsRequestHandler.class.getSimpleName();

    public void executeRequest(final ActivityFeedPostOptionRequest request) {
        CompassUriBuilder uri = new CompassUriBuilder(CompassUriBuilder.UrlType.V3_SHARES_URL);
        uri.appendPath(request.oid).appendPath("report");
        JSONObject body = new JSONObject();
        try {
            // A JSONException from put is rethrown as an IllegalStateException, so no report is
            // sent without its type.
            body.put("type", request.type);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        new CompassHubHandler().doCreate(uri.build().toString(), body, new HttpClientResultCallback() {
            @Override
            public void didStartRequest() {
            }

            @Override
            public void didFinishRequest(int statusCode, HttpHeaders headers, Object result) {
                // The toast goes through ThreadSafeToast and is shown before the caller's callback
                // runs.
                new ThreadSafeToast(R.string.activity_feed_post_reported, Toast.LENGTH_SHORT).show();
                if (request.callback != null) {
                    request.callback.didFinishRequest(statusCode, headers, result);
                }
            }

            @Override
            public void didFinishWithError(HubError error) {
                // On error the item's oid is logged and a connection-failure toast is shown. The
                // error is then passed on unchanged.
                CCLogger.error(TAG, "executeRequest", "Could not report " + request.oid + ": " + error);
                new ThreadSafeToast(R.string.universal_connection_failure, Toast.LENGTH_SHORT).show();
                if (request.callback != null) {
                    request.callback.didFinishWithError(error);
                }
            }
        });
    }
}
