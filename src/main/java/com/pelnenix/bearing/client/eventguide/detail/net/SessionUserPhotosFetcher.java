/*
 * Fetches the user photos attached to a session from the gallery endpoint over HTTP, turns each
 * JSON entry into an Asset, and reports either the full list or an error message to every
 * registered watcher. Register watchers before calling fetchPhotosFor: an empty oid is reported at
 * once, before the method returns, and a response is reported to whoever is registered when the
 * callback runs. Transport errors and JSON errors both end in photosFinishedDownloadingWithError,
 * and success only comes from parsePhotos. A callback whose result is not a String produces no
 * notification of any kind.
 */
package com.pelnenix.bearing.client.eventguide.detail.net;

import android.text.TextUtils;

import com.pelnenix.bearing.client.global.service.CompassUriBuilder;
import com.pelnenix.bearing.client.global.service.HubError;
import com.pelnenix.bearing.client.model.Asset;
import com.pelnenix.bearing.net.httpclient.CompassHttpClient;
import com.pelnenix.bearing.net.httpclient.HttpClientResultCallback;
import com.pelnenix.bearing.net.httpclient.HttpHeaders;
import com.pelnenix.util.CCLogger;
import com.pelnenix.util.date.DateUtility;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Class responsible for retrieving user photos associated with a session
 */
public class SessionUserPhotosFetcher {

    private static final String TAG = SessionUserPhotosFetcher.class.getSimpleName();

    /**
     * Watchers are notified in registration order. Both the success path and the error path
     * iterate this same list.
     */
    private List<UserPhotosWatcher> watchers = new ArrayList<UserPhotosWatcher>();

    /**
     * Add the {@link UserPhotosWatcher} if not already added; an added
     * watcher will be called back upon completion.
     */
    public void addWatcher(UserPhotosWatcher watcher) {
        // The contains check relies on equals, so an equal watcher added twice is still notified
        // only once per result.
        if (!watchers.contains(watcher)) {
            watchers.add(watcher);
        }
    }

    public void removeWatcher(UserPhotosWatcher watcher) {
        watchers.remove(watcher);
    }

    /**
     * Fetch the user photos for this session and notify the watchers.
     */
    public void fetchPhotosFor(String sessionOid) {
        // A null or empty oid is rejected before any request is built, so no network call is made
        // and watchers get this fixed message.
        if (TextUtils.isEmpty(sessionOid)) {
            notifyWatchersOfError("Failed to fetch photos - invalid session oid");
            return;
        }
        CompassHttpClient.getInstance().get(getUrlForOid(sessionOid), new HttpClientResultCallback() {
            @Override
            public void didStartRequest() {}

            @Override
            public void didFinishRequest(int responseCode, HttpHeaders headers, Object result) {
                // Only String bodies are parsed. Any other result type produces neither a success
                // nor an error notification.
                if (result instanceof String) {
                    try {
                        JSONObject response = new JSONObject((String) result);
                        // parsePhotos always receives a JSONObject from here, so its else branch
                        // is not reached on this path.
                        parsePhotos(response);
                    } catch (JSONException e) {
                        // A body that is not valid JSON is wrapped as a generic HubError and
                        // routed through didFinishWithError. It is then logged like a transport
                        // error, and the message passed to watchers includes the raw body.
                        HubError error = new HubError();
                        error.setStatusCode(HubError.HubErrorCode.GENERIC_EXCEPTION);
                        error.setHubErrorMessage("Malformed response was not json was: " + result.toString());
                        didFinishWithError(error);
                    }
                }
            }

            @Override
            public void didFinishWithError(HubError hubError) {
                CCLogger.error(TAG, "fetchPhotosFor", String.format("Failed to fetch photos, hubError : %s", hubError.getHubErrorMessage()));
                notifyWatchersOfError(hubError.getHubErrorMessage());
            }
        });
    }

    private void notifyWatchers(List<Asset> assets) {
        for (UserPhotosWatcher watcher : watchers) {
            watcher.photosFinishedDownloading(assets);
        }
    }

    private void notifyWatchersOfError(String hubError) {
        for (UserPhotosWatcher watcher : watchers) {
            watcher.photosFinishedDownloadingWithError(hubError);
        }
    }

    /**
     * Expects an object of the form {"photos": [...]}. A missing "photos" key, or any entry
     * missing one of the required keys, throws JSONException and fails the whole batch. For
     * example, with three entries where the second lacks "caption", watchers get one error call
     * and no partial list of the first asset.
     */
    private void parsePhotos(Object result) {
        try {
            if (result instanceof JSONObject) {
                JSONObject jsonResult = (JSONObject) result;
                JSONArray photoArray = jsonResult.getJSONArray("photos");
                // The list is presized to the array length because every entry becomes exactly one
                // Asset or aborts the loop.
                List<Asset> assets = new ArrayList<Asset>(photoArray.length());
                for (int i = 0; i < photoArray.length(); i++) {
                    assets.add(jsonToAsset(photoArray.getJSONObject(i)));
                }
                notifyWatchers(assets);
            } else {
                String message = String.format("Unexpected result = %s", result);
                CCLogger.error(TAG, "parsePhotos", message);
                notifyWatchersOfError(message);
            }
        } catch (JSONException e) {
            String message = String.format("Unable to parse photos for result = %s", result);
            CCLogger.error(TAG, "parsePhotos", message, e);
            notifyWatchersOfError(message);
        }
    }

    /**
     * Builds the gallery URL with the oid appended as a path segment, followed by the access token
     * added by appendAccessToken.
     */
    private String getUrlForOid(String oid) {
        CompassUriBuilder compassUriBuilder = new CompassUriBuilder(CompassUriBuilder.UrlType.V3_GALLERY_URL);
        compassUriBuilder.appendPath(oid);
        compassUriBuilder.appendAccessToken();
        return compassUriBuilder.build().toString();
    }

    /**
     *  JSON HELPER
     */

    // Keys
    private static final String KEY_OID = "oid";
    private static final String KEY_URL = "asset_url";
    private static final String KEY_PATH = "asset_path";
    private static final String KEY_CAPTION = "caption";
    private static final String KEY_ENTITY_OID = "entity_oid";
    private static final String KEY_ENTITY_TYPE = "entity_type";
    private static final String KEY_THUMB_URL = "asset_thumb_url";
    private static final String KEY_THUMB_PATH = "asset_thumb_path";
    private static final String KEY_CREATED_AT = "created_at";
    private static final String KEY_UPDATED_AT = "updated_at";

    /**
     * Every parsed asset is tagged with this type, whatever entity_type the JSON carries. The
     * entity type is stored separately as the entity table name.
     */
    private static final String TYPE_IMAGE_USER = "IMAGE_USER";

    /**
     * All ten keys are read with getString, so each one must be present. Thumbnail fields map to
     * the thumbnail setters, entity_oid and entity_type map to the entity record oid and table
     * name, and both timestamps go through DateUtility.stringToDate.
     */
    private Asset jsonToAsset(JSONObject json) throws JSONException {
        Asset asset = new Asset();
        asset.setOid(json.getString(KEY_OID));
        asset.setAssetType(TYPE_IMAGE_USER);
        asset.setAssetUrl(json.getString(KEY_URL));
        asset.setAssetPath(json.getString(KEY_PATH));
        asset.setThumbnailUrl(json.getString(KEY_THUMB_URL));
        asset.setThumbnailPath(json.getString(KEY_THUMB_PATH));
        asset.setCaption(json.getString(KEY_CAPTION));
        asset.setEntityRecordOid(json.getString(KEY_ENTITY_OID));
        asset.setEntityTableName(json.getString(KEY_ENTITY_TYPE));
        asset.setCreatedAt(DateUtility.stringToDate(json.getString(KEY_CREATED_AT)));
        asset.setUpdatedAt(DateUtility.stringToDate(json.getString(KEY_UPDATED_AT)));
        return asset;
    }
}
