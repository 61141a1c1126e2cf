/*
 * Uploads a photo for a CompassItem in three network steps chained through callbacks. add checks
 * the item, the login and the network. reserveSpot posts the caption, entity type and entity oid
 * to reserve a photo record. uploadPhoto sends the file through the upload form in that reply, and
 * finalizePhoto polls the finish target with HEAD requests until it serves a JPEG. Failures in the
 * first two steps mark the item UPLOADING_FAILED, and the caller's callback, when not null, gets a
 * final success or error. update instead goes through the shared CompassHubHandler.
 */
package com.pelnenix.bearing.client.socialsharing.handlers;

import android.os.AsyncTask;

import com.pelnenix.bearing.client.account.AuthenticationHelper;
import com.pelnenix.bearing.client.global.helper.WebServiceClientHelper;
import com.pelnenix.bearing.client.global.service.CompassUriBuilder;
import com.pelnenix.bearing.client.global.service.HubError;
import com.pelnenix.bearing.client.model.CompassItem;
import com.pelnenix.bearing.client.model.EntityMetadata;
import com.pelnenix.bearing.client.util.resource.BucketUtil;
import com.pelnenix.bearing.net.NetworkAvailabilityCheck;
import com.pelnenix.bearing.net.httpclient.CompassHttpClient;
import com.pelnenix.bearing.net.httpclient.HttpClientResultCallback;
import com.pelnenix.bearing.net.httpclient.HttpHeaders;
import com.pelnenix.bearing.net.queue.CompassHubHandler;
import com.pelnenix.util.CCLogger;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Hub Handler for uploading photos.
 */
public class PhotoSharingHubHandler {
    public static final String TAG = PhotoSharingHubHandler.class.getSimpleName();

    /**
     * Used only by update; the add chain makes its own requests.
     */
    private CompassHubHandler handler = new CompassHubHandler();

    // Polling thumbnail url attributes
    String thumbnailUrl;
    /**
     * Polling budget shared by finalizePhoto and waitForThumbnail: each post-increments it and
     * keeps polling only while the old value is below 6. It lives on the instance, so the count
     * carries over between uploads made through the same handler.
     */
    int attempts;

    /**
     * Adds a CompassItem to the hub service
     *
     * @param compassItem the message we want to share
     * @param callback    the callback to send result back
     */
    public void add(CompassItem compassItem, HttpClientResultCallback callback, final String metricsContext) {
        // A null item is only logged; the callback is not called.
        if (compassItem == null) {
            CCLogger.error(TAG, "add", "Could not add photo. compassItem is not defined.");
            return;
        } else if (AuthenticationHelper.isAuthenticated()) {
            CompassUriBuilder uri = new CompassUriBuilder(CompassUriBuilder.UrlType.V3_PHOTO_UPLOAD_URL);
            // Offline or logged-out adds mark the item failed but never call the callback.
            if (NetworkAvailabilityCheck.isNetworkAvailable()) {
                reserveSpot(uri, compassItem, callback, metricsContext);
            } else {
                compassItem.setAttachmentStatus(CompassItem.AttachmentStatus.UPLOADING_FAILED);
                CCLogger.warn(TAG, "add", "Could not add photo.  Device is not online! compassItem=" + compassItem);
            }
        } else {
            compassItem.setAttachmentStatus(CompassItem.AttachmentStatus.UPLOADING_FAILED);
            CCLogger.warn(TAG, "add", "Could not add photo.  User is not logged in! compassItem=" + compassItem);
        }
    }


    private void reserveSpot(final CompassUriBuilder uri, final CompassItem compassItem,
                             final HttpClientResultCallback delegate, final String metricsContext) {
        String url = uri.toString();

        // Wraps the caller's callback: a successful reservation goes on to uploadPhoto with the
        // response body instead of reaching the caller, while an error marks the item failed and
        // is passed through.
        HttpClientResultCallback callback = new HttpClientResultCallback() {
            @Override
            public void didStartRequest() {
                if (delegate != null) {
                    delegate.didStartRequest();
                }
            }

            @Override
            public void didFinishRequest(int statusCode, HttpHeaders headers, Object result) {
                uploadPhoto(result, compassItem, delegate, metricsContext);
            }

            @Override
            public void didFinishWithError(HubError error) {
                compassItem.setAttachmentStatus(CompassItem.AttachmentStatus.UPLOADING_FAILED);
                if (delegate != null) {
                    delegate.didFinishWithError(error);
                }
            }
        };
        try {
            JSONObject photoObject = new JSONObject();
            JSONObject nestedPhotoObject = new JSONObject();
            nestedPhotoObject.put("caption", compassItem.getMessage());
            // The entity type is sent as the model class name mapped from the item's table name.
            nestedPhotoObject.put("entity_type", EntityMetadata.modelClassNameForTableName(compassItem.getEntityTableName()));
            nestedPhotoObject.put("entity_oid", compassItem.getEntityRecordOid());
            photoObject.put("photo", nestedPhotoObject);
            // The access token goes in the JSON body, next to the nested photo object.
            photoObject.put("access_token", AuthenticationHelper.getLocalAccessToken());
            CompassHttpClient.getInstance().post(url, photoObject, callback);
        } catch (Exception e) {
            CCLogger.error(TAG, "reserveSpot",
                    String.format("Exception occurred while reserving spot for photo, message : %s", e.getMessage()), e);
            // A failure while building the body or sending it is routed through the wrapper's
            // error path, so the item is marked failed and the caller is told, as for a network
            // error.
            callback.didFinishWithError(new HubError(HubError.HubErrorCode.GENERIC_EXCEPTION, e.getMessage()));
        }

    }

    private void uploadPhoto(Object result, final CompassItem compassItem, final HttpClientResultCallback delegate,
                                final String metricsContext) {
        // A null result ends the chain: the item fails and the delegate is told.
        if (result == null) {
            CCLogger.error(TAG, "uploadPhoto", "Unable to upload photo, no results");
            compassItem.setAttachmentStatus(CompassItem.AttachmentStatus.UPLOADING_FAILED);
            if (delegate != null) {
                delegate.didFinishWithError(new HubError(HubError.HubErrorCode.ERROR_PROCESSING_ITEM, "no reservation"));
            }
            return;
        }

        try {
            // The reservation body is read through toString, so it must render as a JSON object.
            JSONObject photo = new JSONObject(result.toString());
            // The response needs "_finish_form", "photo" with "oid", and "_upload_form"; a missing
            // key throws JSONException, which fails the item below.
            JSONObject finishForm = photo.getJSONObject("_finish_form");
            JSONObject photoJson = photo.getJSONObject("photo");

            final String photoOid = photoJson.getString("oid");
            // The upload form goes to ImageUploadHandler as it is; from the finish form, only the
            // target URL is kept for the polling step.
            final JSONObject mimeFormObject = photo.getJSONObject("_upload_form");
            final String finishTarget = finishForm.getString("target");

            // Second wrapper: upload success goes on to finalizePhoto with the finish target and
            // photo oid, and upload failure marks the item failed and is passed through.
            HttpClientResultCallback callback = new HttpClientResultCallback() {

                @Override
                public void didStartRequest() {
                    if (delegate != null) {
                        delegate.didStartRequest();
                    }
                }

                @Override
                public void didFinishWithError(HubError error) {
                    compassItem.setAttachmentStatus(CompassItem.AttachmentStatus.UPLOADING_FAILED);

                    if (delegate != null) {
                        delegate.didFinishWithError(error);
                    }
                }

                @Override
                public void didFinishRequest(int statusCode, HttpHeaders headers, Object result) {
                    finalizePhoto(finishTarget, photoOid, compassItem, delegate, metricsContext);
                }
            };

            if (compassItem != null) {
                // Sends the file at the item's attachment path using the reserved upload form.
                ImageUploadHandler.upload(mimeFormObject, compassItem.getAttachmentPath(), callback);
            }
        } catch (Exception e) {
            CCLogger.error(TAG, "uploadPhoto",
                    String.format("Exception occurred while uploading photo, message : %s", e.getMessage()), e);
            // Covers the JSON key errors above and anything thrown before the upload is under way;
            // the item fails with ERROR_PROCESSING_ITEM.
            compassItem.setAttachmentStatus(CompassItem.AttachmentStatus.UPLOADING_FAILED);
            if (delegate != null) {
                delegate.didFinishWithError(new HubError(HubError.HubErrorCode.ERROR_PROCESSING_ITEM, e.getMessage()));
            }
        }
    }

    private void finalizePhoto(final String finishTarget, final String photoOid, final CompassItem compassItem,
                        final HttpClientResultCallback responseCallback, final String metricsContext) {
        // The HEAD requests and the sleeps between them block, so they run on the shared thread
        // pool; the caller's callback is then invoked on that pool thread.
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                try {
                    // Only the response header is read, and the connection is closed after it.
                    HttpURLConnection conn = null;

                    // Uses the HEAD method to fetch only content-type metadata about the remote content.
                    URL httpUrl = new URL(finishTarget);
                    conn = (HttpURLConnection) httpUrl.openConnection();
                    conn.setRequestMethod("HEAD");
                    conn.setDoInput(true);
                    // Same identifying headers as getContentType, so the first check and the later
                    // polls look alike to the server.
                    conn.setRequestProperty("User-Agent", WebServiceClientHelper.getInstance().userAgent());
                    conn.setRequestProperty("PelneNix-Release", HttpHeaders.PELNENIX_RELEASE_VALUE);
                    String udid = WebServiceClientHelper.getInstance().getDeviceUdid();
                    if (udid != null) {
                        conn.setRequestProperty("Udid", udid);
                    }
                    conn.connect();
                    String contentType = conn.getContentType();
                    conn.disconnect();

                    // Worked example with attempts at 0 and no JPEG yet: this first HEAD is
                    // followed by six more in waitForThumbnail with five 5-second sleeps, about 25
                    // seconds, unless a JPEG shows up sooner.
                    if (!isJPEG(contentType)) {
                        // Not a JPEG yet, so keep polling with "HEAD" after a small delay.
                        thumbnailUrl = finishTarget;
                        // If earlier uploads on this instance have already pushed attempts to 6 or
                        // more, no polling happens and the upload ends in the timeout error below.
                        if (attempts++ < 6) {
                            contentType = waitForThumbnail();
                        }
                    }
                    // The type is stored on the item before the caller hears success, with status
                    // 0 and null headers and result.
                    if (isJPEG(contentType)) {
                        compassItem.setMimeType(contentType);
                        if (responseCallback != null) {
                            responseCallback.didFinishRequest(0, null, null);
                        }
                    } else if (responseCallback != null) {
                        // Still no JPEG after polling: reported as IMAGE_UPLOAD_TIMEOUT. Unlike
                        // the earlier steps, the item's attachment status is left unchanged here.
                        responseCallback.didFinishWithError(new HubError(HubError.IMAGE_UPLOAD_TIMEOUT, "The photo did not appear in time"));
                    }
                } catch (MalformedURLException mue) {
                    CCLogger.error(TAG, "finalizePhoto: Malformed url: %e", mue.getMessage());
                    if (responseCallback != null) {
                        // A bad finish URL is reported with the same IMAGE_UPLOAD_TIMEOUT code as
                        // a timeout, while I/O failures use SERVER_CLIENT_ERROR.
                        responseCallback.didFinishWithError(new HubError(HubError.IMAGE_UPLOAD_TIMEOUT, mue.getLocalizedMessage()));
                    }
                } catch (IOException ie) {
                    CCLogger.error(TAG, "finalizePhoto: IOException: %e", ie.getMessage());
                    if (responseCallback != null) {
                        responseCallback.didFinishWithError(new HubError(HubError.SERVER_CLIENT_ERROR, ie.getLocalizedMessage()));
                    }
                }

                return null;
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Parses the thumbnail url from the photo response
     *
     * @param object
     */
    final String parseThumbnailUrl(JSONObject object) {
        // Returns null when "photo" or "asset_thumb_url" is missing; otherwise returns the URL as
        // passed through BucketUtil.parseThumbBucketFlag.
        String thumbnailUrl = null;

        try {
            JSONObject photoJSON = object.getJSONObject("photo");
            thumbnailUrl = photoJSON.getString("asset_thumb_url");
            thumbnailUrl = BucketUtil.parseThumbBucketFlag(thumbnailUrl);

        } catch (JSONException e) {
            CCLogger.error(TAG, "parseThumbnailUrl",
                    String.format("Exception occurred while parsing thumbnail url, message: %s", e.getMessage()), e);
        }

        return thumbnailUrl;
    }

    /**
     * To perform the validations on thumbnail availability
     *
     * @param contentType
     * @return true if contentType is jpeg, false otherwise
     */
    public static boolean isJPEG(String contentType) {
        // Exact match only: a type with parameters such as "image/jpeg; charset=x", or in another
        // letter case, is rejected.
        return contentType != null && contentType.equals("image/jpeg");
    }

    /**
     * For the given url, it fetches the contentType that it is pointing to
     *
     * @param url
     * @return the content type of the remote content
     */
    public static String getContentType(String url) throws IOException {
        // Blocking HEAD request with the same identifying headers as finalizePhoto; it returns the
        // Content-Type header, which is null when the server sends none.
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        conn.setRequestMethod("HEAD");
        conn.setRequestProperty("User-Agent", WebServiceClientHelper.getInstance().userAgent());
        conn.setRequestProperty("PelneNix-Release", HttpHeaders.PELNENIX_RELEASE_VALUE);
        String udid = WebServiceClientHelper.getInstance().getDeviceUdid();
        if (udid != null) {
            conn.setRequestProperty("Udid", udid);
        }
        conn.connect();

        String contentType = conn.getContentType();
        conn.disconnect();
        return contentType;
    }

    /**
     * To make sure that we are getting a valid thumbnail for a given url. We need to wait/poll for a valid url/etc.
     * We keep retrying every 5 seconds, up to a limited number of attempts, till we get a valid thumbnail.
     *
     * @return the content type the last check saw (null when it failed)
     */
    final String waitForThumbnail() {
        // Starts as null, so a failed check returns null, which isJPEG rejects.
        String contentType = null;

        try {
            // Exceptions here are only logged and count as a miss, so polling goes on.
            contentType = getContentType(thumbnailUrl);

        } catch (MalformedURLException e) {
            CCLogger.error(TAG, "waitForThumbnail", String.format("Malformed url: %s", e.getMessage()), e);
        } catch (IOException e) {
            CCLogger.error(TAG, "waitForThumbnail", String.format("IOException: %s", e.getMessage()), e);
        }

        // The counter is tested first, so it is incremented on every call, even when a JPEG has
        // just been seen. Each retry is a recursive call, at most six deep from finalizePhoto.
        if (attempts++ < 6 && !isJPEG(contentType)) {
            try {
                // Blocks the calling background thread; an interrupt stops polling, and
                // finalizePhoto then reports the last type seen.
                Thread.sleep(5000);
                return waitForThumbnail();

            } catch (InterruptedException e) {
                /** Interrupted; stop polling */
            }
        }
        return contentType;
    }

    /**
     * Unlike add, update has no network check here, and it sends the item to the photo URL with
     * its oid appended through CompassHubHandler; a null item is dropped without a log.
     */
    public void update(CompassItem compassItem, HttpClientResultCallback callback) {
        // we need to be logged in...  and we need to have a valid compass item
        if (AuthenticationHelper.isAuthenticated() && compassItem != null) {
            CompassUriBuilder uri = new CompassUriBuilder(CompassUriBuilder.UrlType.V3_PHOTO_UPLOAD_URL);
            uri.appendEncodedPath(compassItem.getOid());
            handler.doUpdate(uri.toString(), compassItem, callback);
        } else {
            if (compassItem != null) {
                CCLogger.warn(TAG, "update", "could not update compass item.  user is not logged in! compassItem=" + compassItem);
            }
        }
    }
}
