/*
 * Defines the dispatch contract and the default callback for HTTP results. The default Callback
 * handlers do nothing, and shouldRetry marks a fixed set of error codes as retryable.
 * getCallbackFromName rebuilds a callback from a stored class name by reflection, which needs the
 * class to have an accessible no-argument constructor.
 */
package com.pelnenix.bearing.net.httpclient;

import android.text.TextUtils;

import com.pelnenix.bearing.client.global.service.HubError;
import com.pelnenix.util.CCLogger;

public abstract class HttpDispatch {
    private static final String TAG = "HttpDispatch";

    public static class Callback {
        public void onComplete(HttpRequestDetails request, JsonHttpResult result) {}
        public void onError(HttpRequestDetails request, ErrorHttpResult errorHttpResult) {}

        public boolean shouldRetry(HttpRequestDetails request, ErrorHttpResult errorHttpResult) {
             // A null error, or any status code not listed below, is not retryable.
             if (errorHttpResult.error != null) {
                 switch (errorHttpResult.error.getStatusCode()) {
                     // Network errors that are worth retrying
                     case UNAUTHORIZED_REQUEST:
                     case IMAGE_UPLOAD_TIMEOUT:
                     case CONNECT_EXCEPTION:
                     case DEVICE_OFFLINE:
                     case GATEWAY_TIMEOUT:
                     case NETWORK_REQUEST_TIMEOUT:
                        return true;
                 }
             }
             return false;
        }
    }

    public abstract void dispatch(Class<? extends Callback> callbackClass);

    static Callback getCallbackFromName(String simpleCallbackName) {
        // Class.forName needs a fully qualified class name. A null or empty name, an unknown
        // class, a failed construction or a class that is not a Callback all yield null; only the
        // load and construction failures are logged.
        if (!TextUtils.isEmpty(simpleCallbackName)) {
            try {
                Object callbackObject = Class.forName(simpleCallbackName).newInstance();
                if (callbackObject instanceof Callback) {
                    return (Callback) callbackObject;
                }
            } catch (ClassNotFoundException e) {
                CCLogger.error(TAG, "getCallbackFromName", "Error loading callback " +
                        simpleCallbackName, e);
            } catch (InstantiationException e) {
                CCLogger.error(TAG, "getCallbackFromName", "Error loading callback " +
                        simpleCallbackName, e);
            } catch (IllegalAccessException e) {
                CCLogger.error(TAG, "getCallbackFromName", "Error loading callback " +
                        simpleCallbackName, e);
            }
        }
        return null;
    }
}
