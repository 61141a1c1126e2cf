/*
 * Sends create, update and delete calls for sync objects to the backend through the shared Volley
 * request queue. Each item-based call wraps its object in a QueuedShareItem and first asks
 * handleLater whether it may go now. When the device is offline, the user is not authenticated, or
 * a Rating is blocked for the selected event, the callback gets an error and the item is handed to
 * SynchronizationClient to upsync later. Otherwise doRequest builds a callback request and adds it
 * to the queue. The boolean results tell callers whether the request was sent now (true) or queued
 * (false).
 */
package com.pelnenix.bearing.net.queue;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.pelnenix.bearing.client.account.AuthenticationHelper;
import com.pelnenix.bearing.client.eventguide.sync.SynchronizationClient;
import com.pelnenix.bearing.client.eventguide.sync.upsync.UpSyncHelper;
import com.pelnenix.bearing.client.global.service.HubError;
import com.pelnenix.bearing.client.model.EntityMetadata;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.model.IUpSyncable;
import com.pelnenix.bearing.client.model.Rating;
import com.pelnenix.bearing.client.model.SyncObject;
import com.pelnenix.bearing.client.model.User;
import com.pelnenix.bearing.client.model.sync.DeletedItem;
import com.pelnenix.bearing.net.NetworkAvailabilityCheck;
import com.pelnenix.bearing.net.httpclient.CallbackRequestFactory;
import com.pelnenix.bearing.net.httpclient.HttpClientResultCallback;
import com.pelnenix.bearing.net.httpclient.NetworkQueue;
import com.pelnenix.util.CCLogger;
import com.cvent.oss.android.util.ThreadUtil;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class CompassHubHandler {
    private static final String TAG = CompassHubHandler.class.getSimpleName();

    /**
     * Builds the query parameter from the locally stored token. appendAccessToken joins it to a
     * URL with "?", so that URL must not already carry a query string.
     */
    String getAccessTokenForPost() {
        return "access_token="
                + AuthenticationHelper.getLocalAccessToken();
    }

    private String appendAccessToken(String urlString) {
        return urlString + "?" + getAccessTokenForPost();
    }

    /**
     * Overload without extra headers; it passes an empty map so the five-argument form can always
     * add headers.
     */
    private void doRequest(final int method, final String url, final HttpClientResultCallback callback, final JSONObject params)
    {
        doRequest(method, url, callback, params, new HashMap<String, String>());
    }

    private void doRequest(final int method, final String url, final HttpClientResultCallback callback, final JSONObject params, Map<String, String> extraHeaders)
    {
        // Make the request
        final NetworkQueue.CallbackRequest request = CallbackRequestFactory.createRequest(method, url, callback, params);
        request.addAllHeaders(extraHeaders);
        // Each request waits up to 8000 ms and is retried once, with Volley's default backoff
        // multiplier growing the timeout on the retry.
        request.setRetryPolicy(new DefaultRetryPolicy(8000, 1, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        NetworkQueue.getInstance().addToRequestQueue(request);
    }

    public boolean doDelete(String url, SyncObject itemToDelete)
    {
        return doDelete(url, itemToDelete, null);
    }

    /**
     * The deletion is recorded locally as a DeletedItem before the connectivity check, so it is
     * stored whether the request is sent now or queued. The record holds the item's oid and the
     * table name that EntityMetadata derives from the item's class. A failed save is only logged,
     * and the delete still proceeds.
     */
    public boolean doDelete(String url, SyncObject itemToDelete, HttpClientResultCallback callback) {
        // Record the deleted item locally
        DeletedItem deletedItem = new DeletedItem();
        deletedItem.setEntityRecordOid(itemToDelete.getOid());
        deletedItem.setEntityTableName(EntityMetadata.tableNameForClass(itemToDelete.getClass()));

        try {
            deletedItem.save();
        } catch (Exception e) {
            CCLogger.error(TAG,
                    "doDelete",
                    String.format("Error saving deleted item [deletedItem=%s]. Error message = %s",
                            deletedItem,
                            e.getLocalizedMessage()),
                    e);
        }

        // The queued item keeps the SyncObject itself; its toJSON() becomes the request body only
        // when the request is sent now.
        final QueuedShareItem deleteItem = new QueuedShareItem(QueuedShareItem.Method.DELETE, url,
                itemToDelete);

        // Dispatch if our conditions are right, otherwise enqueue item for later
        if (handleLater(callback, deleteItem)) {
            return false;
        }

        // For a url u the request goes to u + "?access_token=" + the local token.
        final String deleteUrl = appendAccessToken(url);

        doRequest(Request.Method.DELETE, deleteUrl, callback, deleteItem.toJSON());
        return true;
    }

    /**
     * Raw delete with no local record and no queueing. When offline it only reports DEVICE_OFFLINE
     * to a non-null callback; when online the URL is sent as given, without a body.
     */
    public void doDelete(final String url, final HttpClientResultCallback callback) {
        if (!NetworkAvailabilityCheck.isNetworkAvailable()) {
            HubError hubError = new HubError();
            hubError.setStatusCode(HubError.HubErrorCode.DEVICE_OFFLINE);

            if (callback != null) {
                callback.didFinishWithError(hubError);
            }
        }
        else {
            // Make the request
            doRequest(Request.Method.DELETE, url, callback, null);
        }
    }

    public boolean doUpdate(String url, final SyncObject itemToUpdate) {
        return doUpdate(url, itemToUpdate, null);
    }

    /**
     * The body comes from UpSyncHelper only for IUpSyncable items; any other SyncObject is sent
     * with a null body. Returns false when the item was queued instead of sent.
     */
    public boolean doUpdate(String url, final SyncObject itemToUpdate,
                         final HttpClientResultCallback callback) {
        // Only toJSON IUpSyncables
        JSONObject jsonParams = null;
        if (itemToUpdate instanceof IUpSyncable) {
            // Get metadata for class and specify fields to share
            jsonParams = UpSyncHelper.getParamsForSyncObject((IUpSyncable) itemToUpdate, true);
        }

        final QueuedShareItem updateItem = new QueuedShareItem(QueuedShareItem.Method.PUT,
                url, itemToUpdate);

        // Dispatch if our conditions are right, otherwise enqueue item for later
        if (handleLater(callback, updateItem)) {
            return false;
        }

        doRequest(Request.Method.PUT, url, callback, jsonParams);

        return true;
    }

    public void doCreate(final String url, final SyncObject item) {
        // Delegate to the method with callback
        doCreate(url, item, null);
    }

    /**
     * Same flow as doUpdate, but sends a POST and queues the item under the POST method.
     */
    public boolean doCreate(final String url, final SyncObject item,
                         final HttpClientResultCallback callback) {
        // Only toJSON IUpSyncables
        JSONObject jsonParams = null;
        if (item instanceof IUpSyncable) {
            // Get metadata for class and specify fields to share
            jsonParams = UpSyncHelper.getParamsForSyncObject((IUpSyncable) item, true);
        }

        final QueuedShareItem postItem = new QueuedShareItem(QueuedShareItem.Method.POST,
                url, item);

        // Dispatch if our conditions are right, otherwise enqueue item for later
        if (handleLater(callback, postItem)) {
            return false;
        }

        doRequest(Request.Method.POST, url, callback, jsonParams);
        return true;
    }

    /**
     * Sends a prepared JSON body at once, with no connectivity check and no queueing. The token
     * travels in an "Access-Token" header rather than in the URL.
     */
    public void doCreate(String url, JSONObject json, HttpClientResultCallback callback) {
        Map<String, String> extraHeaders = new HashMap<String, String>();
        extraHeaders.put("Access-Token", AuthenticationHelper.getLocalAccessToken());
        doRequest(Request.Method.POST, url, callback, json, extraHeaders);
    }

    /**
     * Returns true when the item must wait; it then reports an error and enqueues the item. Being
     * offline outranks every other cause. With network present, an authenticated user can only
     * reach this branch by being blocked, which gives ERROR_PROCESSING_ITEM; otherwise the code is
     * UNAUTHORIZED_REQUEST. For example, offline and unauthenticated yields DEVICE_OFFLINE.
     */
    protected boolean handleLater(final HttpClientResultCallback callback, final QueuedShareItem queuedShareItem) {
        final boolean isNetworkAvailable = NetworkAvailabilityCheck.isNetworkAvailable();
        final boolean isCurrentUserAuthenticated = AuthenticationHelper.isAuthenticated();
        final boolean isCurrentUserBlocked = blockedFromSyncForType(queuedShareItem);
        if (!isNetworkAvailable || !isCurrentUserAuthenticated || isCurrentUserBlocked) {
            final HubError error = new HubError();
            if (!isNetworkAvailable) {
                error.setStatusCode(HubError.HubErrorCode.DEVICE_OFFLINE);
            }
            else if (isCurrentUserAuthenticated) {
                error.setStatusCode(HubError.HubErrorCode.ERROR_PROCESSING_ITEM);
                error.setHubErrorMessage("Blocked from sync for this type of action.");
            }
            else {
                error.setStatusCode(HubError.HubErrorCode.UNAUTHORIZED_REQUEST);
            }

            // Enqueue item to be shared to backend at a later date
            ThreadUtil.runOnMainThread(new Runnable() {
                @Override
                public void run() {
                    if (callback != null) {
                        callback.didFinishWithError(error);
                    }
                }
            });
            SynchronizationClient.getInstance().enqueueUpsyncItem(queuedShareItem);
            return true;
        }
        return false;
    }

    /**
     * True only when the user is blocked from the currently selected event and the queued item is
     * a Rating; other item types pass even for a blocked user.
     */
    private boolean blockedFromSyncForType(QueuedShareItem queuedShareItem) {
        return User.getInstance().isBlockedFromEvent(Event.getSelectedEventOid()) &&
               queuedShareItem.getItem() instanceof Rating;
    }
}
