/*
 * Fetches one page of comments with a blocking request and keeps that page's pagination links and
 * any request error for the caller to read afterwards. fetchComments validates its inputs, appends
 * the access token to the url and issues a synchronous GET. Connection loss and timeouts become
 * NoConnectionError, while selected status codes and malformed bodies become
 * CommentServerException. A good body's "data" array becomes ShareComment objects and its "links"
 * object is stored, so hasNext and getNext give the url for the next fetchComments call on the
 * same instance.
 */
package com.pelnenix.bearing.client.eventguide.activityfeed.presentation.models;

import android.text.TextUtils;

import com.android.volley.NoConnectionError;
import com.pelnenix.bearing.client.eventguide.model.CommentValuesModel;
import com.pelnenix.bearing.client.eventguide.model.ShareComment;
import com.pelnenix.bearing.client.global.service.CompassUriBuilder;
import com.pelnenix.bearing.client.global.service.HubError;
import com.pelnenix.bearing.net.httpclient.CompassHttpClient;
import com.pelnenix.bearing.net.httpclient.CompassHttpResult;
import com.pelnenix.exception.CommentServerException;
import com.pelnenix.net.response.Result;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.concurrent.TimeoutException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CommentListModel {

    /**
     * Holds the result's error when the request failed without being thrown; reset to null after a
     * successful response.
     */
    private HubError hubError;
    /**
     * Links from the last page that had a data array; null when that page carried no links.
     */
    private JSONObject links;

    /**
     * Uses a string for the URL because we will be making successive requests to the next url provided in a page
     * @param url the location of the json key that contains the list of comments
     */
    public ArrayList<ShareComment> fetchComments(final String url, final CommentValuesModel valueObject)
            throws CommentServerException, NoConnectionError {

        final ArrayList<ShareComment> commentsList = new ArrayList<>();
        // valueObject is only checked here and is not otherwise used.
        if (valueObject == null || valueObject.getFeedItem() == null || valueObject.getFeedItem().getObject() == null) {
            throw new CommentServerException();
        }

        if (TextUtils.isEmpty(url)) {
            throw new CommentServerException();
        }

        JSONObject data = null;

        final String comment = url;

        final String uriString = new CompassUriBuilder(comment)
                .appendAccessToken()
                .build()
                .toString();

        final CompassHttpResult result = CompassHttpClient.getInstance().synchronousGet(uriString);

        if (result == null) {
            throw new CommentServerException();
        }

        // Both connection loss and timeouts are rethrown as NoConnectionError wrapping the cause,
        // so callers treat them alike as offline.
        if (result.getError() != null && (result.getError().getException() instanceof NoConnectionError
                || result.getError().getException() instanceof TimeoutException)) {
            throw new NoConnectionError(result.getError().getException());
        }

        final int statusCode = result.getStatusCode();

        // Only 404, 500 and 501 throw here. Any other status falls through; for example a 403 with
        // an error set ends in the else branch with an empty list and hubError recorded.
        if (statusCode == HttpURLConnection.HTTP_NOT_FOUND || statusCode == HttpURLConnection.HTTP_INTERNAL_ERROR || statusCode == HttpURLConnection.HTTP_NOT_IMPLEMENTED) {
            throw new CommentServerException(statusCode);
        }

        final Result compassResult = result.getResult();
        if (result.getError() == null && compassResult != null) {
            hubError = null;

            try {
                data = new JSONObject(result.getResult().toString());

                // A body without "data" returns an empty list and leaves links from the previous
                // page unchanged, so hasNext can still report the old next url.
                if (data.has("data")) {
                    final JSONArray commentsData = data.getJSONArray("data");

                    for (int i = 0; i < commentsData.length(); i++) {
                        final JSONObject json = commentsData.getJSONObject(i);
                        commentsList.add(new ShareComment(json));
                    }
                    setLinks(data.has("links") ? data.getJSONObject("links") : null);
                }
            } catch (JSONException e) {
                // A body of another shape is the server's fault, as a failed request is.
                throw new CommentServerException();
            }

        } else {
            hubError = result.getError();
        }

        return commentsList;
    }

    public boolean hasNext() {
        // optString returns an empty string for a missing key, so an absent or empty "next" gives
        // false.
        return links != null && !TextUtils.isEmpty(links.optString("next"));
    }

    public String getNext() {
        return hasNext() ? links.optString("next") : null;
    }

    private void setLinks(final JSONObject links) {
        this.links = links;
    }

    public HubError getHubError() {
        return hubError;
    }
}
