/*
 * Serves as the front end for HTTP calls. Newer code gets request objects built by a factory;
 * older callback-style calls go to an async Volley-based client or a synchronous client; JPEG data
 * is uploaded as a multipart form post through OkHttp. getInstance returns a lazily created shared
 * instance, and reinitialize drops it so that the next call builds fresh clients. recreateRequest
 * uses the shared instance's factory to rebuild a request from stored details. In the
 * callback-style paths, failures become HubError values reported through the callback instead of
 * being thrown.
 */
package com.pelnenix.bearing.net.httpclient;

import com.android.volley.Request.Method;
import com.pelnenix.bearing.client.global.helper.WebServiceClientHelper;
import com.pelnenix.bearing.client.global.service.CompassUriBuilder;
import com.pelnenix.bearing.client.global.service.HubError;
import com.pelnenix.util.CCLogger;
import com.squareup.okhttp.Call;
import com.squareup.okhttp.Callback;
import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.MultipartBuilder;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;

import java.io.IOException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CompassHttpClient {
    private static final String TAG = "CompassHttpClient";

    /**
     * Created lazily by getInstance and set back to null by reinitialize.
     */
    private static CompassHttpClient instance;

    /**
     * Each instance builds its own clients when constructed, so the instance created after
     * reinitialize gets new ones.
     */
    private final CompassSyncVolleyClient syncHttpClient = new CompassSyncVolleyClient();
    private final CompassAsyncVolleyClient compassAsyncVolleyClient = new CompassAsyncVolleyClient();
    private final CompassHttpRequestFactory requestFactory = new VolleyHttpRequestFactory();

    protected CompassHttpClient() {
    }

    /**
     * Only the first value of each header is copied, into both the async and the sync client; an
     * instance made this way is separate from the shared one returned by getInstance.
     */
    public CompassHttpClient(HttpHeaders additionalHeaders) {
        this();
        if (additionalHeaders != null) {
            for (String key : additionalHeaders.keySet()) {
                compassAsyncVolleyClient.addHeader(key, additionalHeaders.getFirst(key));
                syncHttpClient.headers.put(key, additionalHeaders.getFirst(key));
            }
        }
    }

    public static CompassHttpClient getInstance() {
        // The unlocked check skips synchronization once the instance exists; the second check
        // inside the lock stops two threads racing on the first call from both creating one.
        if (instance == null) {
            synchronized (CompassHttpClient.class) {
                if (instance == null) {
                    instance = new CompassHttpClient();
                }
            }
        }
        return instance;
    }

    /**
     * Forces the lazy load singleton to be reinitialized, which will cause the underlying networking
     * clients to be recreated
     */
    public static void reinitialize() {
        // The next getInstance call builds a fresh client; callers already holding the old
        // instance keep using it.
        instance = null;
    }

    public HttpRequest get(String url, JSONObject params, JSONObject context) {
        // For GET the params are encoded into the URL's query string and are also handed to the
        // factory as the body argument.
        return requestFactory.createRequest(Method.GET, convertDataToParams(url, params), params, context);
    }

    public HttpRequest post(String url, JSONObject data, JSONObject context) {
        // POST keeps the URL as given and passes data only as the body.
        return requestFactory.createRequest(Method.POST, url, data, context);
    }

    public HttpRequest delete(String url, JSONObject data, JSONObject context) {
        return requestFactory.createRequest(Method.DELETE, convertDataToParams(url, data), data, context);
    }

    /**
     * Returns the URL unchanged when data is null or empty. A string property is appended once,
     * and an array is appended once per element under the same name. For example,
     * {"id":["a","b"],"q":"x"} adds id twice, with a and then b, plus q with x, in the order
     * names() returns.
     */
    private String convertDataToParams(String url, JSONObject data) {
        if (data != null && data.length() > 0) {
            CompassUriBuilder uri = new CompassUriBuilder(url);
            JSONArray properties = data.names();
            for (int i = 0; i < properties.length(); i++) {
                try {
                    String propertyName = properties.getString(i);
                    Object o = data.get(propertyName);
                    if (o instanceof JSONArray) {
                        JSONArray jsonArray = (JSONArray) o;
                        for (int j = 0; j < jsonArray.length(); j++) {
                            uri.appendQueryParameter(propertyName, jsonArray.getString(j));
                        }
                    } else if (o instanceof String) {
                        uri.appendQueryParameter(propertyName, (String)o);
                    } else {
                        // Any other value type, such as a number or a nested object, lands in the
                        // catch below, so that property is logged and skipped while the loop goes
                        // on with the rest.
                        throw new JSONException("Unexpected param " + o);
                    }
                } catch (JSONException e) {
                    CCLogger.error(TAG, "delete", "Error formatting data as query params", e);
                }
            }
            return uri.toString();
        } else {
            return url;
        }
    }

    @Deprecated
    public CompassHttpResult synchronousGet(String url) {
        if (syncHttpClient == null) {
            CCLogger.warn(TAG, "synchronousGet", "synchronous client not initialized");
            return null;
        }
        return syncHttpClient.getWithResult(url);
    }

    @Deprecated
    public CompassHttpResult synchronousPut(String url, JSONObject putData) {
        if (syncHttpClient == null) {
            CCLogger.warn(TAG, "synchronousPut", "synchronous client not initialized");
            return null;
        }
        return syncHttpClient.putWithResult(url, putData);
    }

    @Deprecated
    public CompassHttpResult synchronousPost(String url, JSONObject postData) {
        if (syncHttpClient == null) {
            CCLogger.warn(TAG, "synchronousPost", "synchronous client not initialized");
            return null;
        }
        return syncHttpClient.postWithResult(url, postData);
    }

    @Deprecated
    public CompassHttpResult synchronousDelete(String url, JSONObject postData) {
        if (syncHttpClient == null) {
            CCLogger.warn(TAG, "synchronousGet", "synchronous client not initialized");
            return null;
        }
        return syncHttpClient.deleteWithResult(url, postData);
    }

    @Deprecated
    public void get(String url, HttpClientResultCallback callback) {
        // Exceptions thrown by this call are logged and reported to the callback as a HubError
        // from parseError instead of reaching the caller; the other callback-style methods below
        // follow the same pattern.
        try {
            compassAsyncVolleyClient.get(url, callback);
        } catch (Exception e) {
            CCLogger.error(TAG, "get", String.format("Error making HTTP GET request. url = %s, callback = %s. Error message = %s", url, callback, e.getLocalizedMessage()), e);
            callback.didFinishWithError(parseError(e));
        }
    }

    @Deprecated
    public void post(String url, HttpClientResultCallback callback) {
        try {
            compassAsyncVolleyClient.post(url, callback);
        } catch (Exception e) {
            CCLogger.error(TAG, "post", String.format("Error url = %s, callback = %s. Error message = %s", url, callback, e.getLocalizedMessage()), e);
            callback.didFinishWithError(parseError(e));
        }
    }

    @Deprecated
    public void post(String url, JSONObject postData, HttpClientResultCallback callback) {
        try {
           compassAsyncVolleyClient.post(url, postData, callback);
        } catch (Exception e) {
            CCLogger.error(TAG, "post", String.format("Error url = %s, postData = %s, callback = %s. Error message = %s", url, postData, callback, e.getLocalizedMessage()), e);
            callback.didFinishWithError(parseError(e));
        }
    }

    @Deprecated
    public void put(String url, JSONObject putData, HttpClientResultCallback callback) {
        try {
            compassAsyncVolleyClient.put(url, putData, callback);
        } catch (Exception e) {
            CCLogger.error(TAG, "put", String.format("Error url = %s, putData = %s, callback = %s. Error message = %s", url, putData, callback, e.getLocalizedMessage()), e);
            callback.didFinishWithError(parseError(e));
        }
    }

    @Deprecated
    public void delete(String url, HttpClientResultCallback callback) {
        try {
            compassAsyncVolleyClient.delete(url, callback);
        } catch (Exception e) {
            CCLogger.error(TAG, "delete", String.format("Error url = %s, callback = %s. Error message = %s", url, callback, e.getLocalizedMessage()), e);
            callback.didFinishWithError(parseError(e));
        }
    }

    /**
     *
     * @param uploadUrl - this is the end location where the JPEG will be sent to
     * @param jpegData - this is the byte[] that will be multi-part encoded and sent to your
     *                 location. The name of the file sent via the multipart, will be read from
     *                 the {@code key} entry of the {@code params} object in {@code formJson}
     * @param formJson - may be null; if it contains a {@code params} object, each of its entries
     *                 is sent as a form field and {@code params['key']} is used as the file name,
     *                 otherwise the file is sent as "profile.png"
     * @param callback - a callback to interact with the state of the web service call, in case of
     *                 failure, and a acknowledged success
     */
    public void uploadJpeg(String uploadUrl, byte[] jpegData, JSONObject formJson, HttpClientResultCallback callback) {
        // Builds a multipart form POST, sends it asynchronously with OkHttp and reports the
        // outcome only through the callback.
        final MediaType MEDIA_TYPE_OCTET = MediaType.parse("application/octet-stream");

        // Use a default uploader name if no params are given
        String uploadName = "data";
        // The file part is named "data" when formJson has no params object and "file" when it
        // does.
        JSONObject params = null;
        if (formJson != null) {
            params = formJson.optJSONObject("params");
        }
        if (params != null) {
            uploadName = "file";
        }

        MultipartBuilder multiPartRequest = new MultipartBuilder()
                .type(MultipartBuilder.FORM);

        if (params != null) {
            // Every params entry, the key entry included, is sent as a text field; entries that
            // raise JSONException or IllegalArgumentException are dropped silently and the rest
            // still go out.
            for (Iterator<String> iterator = params.keys(); iterator.hasNext();) {
                String key = iterator.next();
                try {
                    multiPartRequest.addFormDataPart(key, params.getString(key));
                } catch (JSONException e) {
                    // No-op, ignore failures
                } catch (IllegalArgumentException e) {
                    // No-op, ignore failures
                }
            }
        }

        // With params {"key":"a.jpg","acl":"x"}, the request has text fields key and acl plus a
        // part named file with file name a.jpg; if params lacks key, optString gives an empty file
        // name.
        String fileNameKey = params != null ? params.optString("key") : "profile.png";
        multiPartRequest
                .addFormDataPart(uploadName, fileNameKey, RequestBody.create(MEDIA_TYPE_OCTET, jpegData));

        RequestBody body = multiPartRequest.build();
        // Only these three headers are sent; the access token, device id and locale headers added
        // by the request factory are not part of this request.
        Request.Builder builder = new Request.Builder()
                .url(uploadUrl)
                .post(body)
                .addHeader("Accept-Encoding", "gzip")
                .addHeader("User-Agent", WebServiceClientHelper.getInstance().userAgent())
                .addHeader("PelneNix-Release", HttpHeaders.PELNENIX_RELEASE_VALUE);
        Request request = builder.build();

        // A new OkHttpClient is made for each upload, with 15-second connect and read timeouts
        // (15*1000 ms).
        OkHttpClient client = new OkHttpClient();

        client.setConnectTimeout(15*1000, TimeUnit.MILLISECONDS);
        client.setReadTimeout(15*1000, TimeUnit.MILLISECONDS);

        Call call = client.newCall(request);
        // enqueue returns at once, and OkHttp invokes these callback methods on a background
        // thread, not the UI thread.
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Request request, IOException e) {
                HubError error = new HubError();
                // A timeout maps to IMAGE_UPLOAD_TIMEOUT, which HttpDispatch.Callback.shouldRetry
                // treats as retryable; other IO failures become GENERIC_EXCEPTION.
                error.setStatusCode(e instanceof SocketTimeoutException ?
                                HubError.HubErrorCode.IMAGE_UPLOAD_TIMEOUT :
                                HubError.HubErrorCode.GENERIC_EXCEPTION);
                error.setHubErrorMessage(e.getLocalizedMessage());
                callback.didFinishWithError(error);
            }

            @Override
            public void onResponse(Response response) throws IOException {
                // Any response status, error codes included, goes to didFinishRequest; only an
                // IOException while reading the body becomes didFinishWithError.
                try {
                    // string() reads the whole body into memory.
                    String bodyAsString = response.body().string();
                    HttpHeaders headers = new HttpHeaders();

                    Map<String, List<String>> responseHeaders = response.headers().toMultimap();

                    // Only the first value of each header is kept, and a header with no values is
                    // stored as an empty string.
                    for (String key : responseHeaders.keySet()) {
                        String value = "";
                        List<String> values = responseHeaders.get(key);
                        if (values != null && values.size() > 0) {
                            value = responseHeaders.get(key).get(0);
                        }
                        headers.set(key, value);
                    }
                    CallbackResponse callbackResponse = new CallbackResponse(response.code(), headers, bodyAsString);
                    callback.didFinishRequest(response.code(), headers, callbackResponse);
                } catch (IOException e) {
                    // Includes a connection lost while the body is read.
                    HubError error = new HubError();
                    error.setStatusCode(HubError.HubErrorCode.GENERIC_EXCEPTION);
                    error.setHubErrorMessage(e.getLocalizedMessage());
                    callback.didFinishWithError(error);
                }
            }
        });
    }

    /**
     * Unknown host, socket, timeout and any other IOException all map to CONNECT_EXCEPTION, which
     * shouldRetry accepts; any other throwable becomes GENERIC_EXCEPTION, and null gives null. No
     * message is set, unlike in the upload path.
     */
    private static HubError parseError(Throwable e) {
        if (e != null) {
            HubError hubError = new HubError();
            hubError.setStatusCode(
                    e instanceof UnknownHostException ? HubError.HubErrorCode.CONNECT_EXCEPTION :
                    e instanceof SocketException ? HubError.HubErrorCode.CONNECT_EXCEPTION :
                    e instanceof SocketTimeoutException ? HubError.HubErrorCode.CONNECT_EXCEPTION :
                    e instanceof IOException ? HubError.HubErrorCode.CONNECT_EXCEPTION :
                    HubError.HubErrorCode.GENERIC_EXCEPTION);
            return hubError;
        }
        return null;
    }

    public void getFileAsync(String url, Map<String ,String> headers, HttpClientResultCallback<byte[]> callback) {
        compassAsyncVolleyClient.getFile(url, headers, callback);
    }

    /**
     * The request is rebuilt through the shared instance's factory, so headers such as the access
     * token and locale are computed now, not taken from when the details were stored; a
     * CachedHttpRetry can be passed as the details.
     */
    public static HttpRequest recreateRequest(HttpRequestDetails details) {
        return getInstance().requestFactory.createRequest(details);
    }
}
