/*
 * Sends contact-sharing requests to the hub through one shared helper instance. getAllContacts
 * starts a background contact fetch for the selected event. The share, accept and ignore methods
 * each build a hub URL ending in an id and send it through a single CompassHubHandler. Those three
 * do nothing unless a user is authenticated, while getAllContacts does nothing without a selected
 * event.
 */
package com.pelnenix.bearing.client.contactsharing;

import android.os.AsyncTask;

import com.pelnenix.bearing.client.account.AuthenticationHelper;
import com.pelnenix.bearing.client.eventguide.sync.downsync.ContactSync;
import com.pelnenix.bearing.client.global.service.CompassUriBuilder;
import com.pelnenix.bearing.client.global.service.HubError;
import com.pelnenix.bearing.client.model.Attendee;
import com.pelnenix.bearing.client.model.Contact;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.model.IContact;
import com.pelnenix.bearing.net.httpclient.HttpClientResultCallback;
import com.pelnenix.bearing.net.httpclient.HttpHeaders;
import com.pelnenix.bearing.net.queue.CompassHubHandler;
import com.pelnenix.util.CCLogger;

/**
 * ContactShareSyncHelper provides methods for sending Contacts
 * to the CloudHub.
 */
public class ContactShareSyncHelper {

    private static final String TAG = "ContactShareSyncHelper";

    /**
     * Created lazily on first getInstance call and reused afterwards.
     */
    private static ContactShareSyncHelper _instance;

    /**
     * One handler carries every request this instance sends.
     */
    private CompassHubHandler handler = new CompassHubHandler();

    /**
     * Synchronized so two threads cannot both see null and build separate instances.
     */
    public static synchronized ContactShareSyncHelper getInstance() {
        if (_instance == null) {
           _instance = new ContactShareSyncHelper();
        }
        return _instance;
    }

    public void getAllContacts(HttpClientResultCallback callback) {
        // Returns without invoking the callback, so the caller gets no notification when no event
        // is selected.
        if (Event.getSelectedEvent() == null) {
            return;
        }

        AsyncTask<Void, Void, Void> task = new ContactSync.ContactsFetchAsync(callback);
        task.execute();
    }

    /**
     * fakeAttendee must be an Attendee, or the cast below throws ClassCastException; its contact
     * id becomes the final path segment, while contact is the request body.
     */
    protected void sendShareRequest(final IContact fakeAttendee, final Contact contact) {
        if (AuthenticationHelper.isAuthenticated()) {
            CompassUriBuilder cloudHubUrlBuilder = new CompassUriBuilder(CompassUriBuilder.UrlType.V3_CONTACT_SHARING_SHARE_CONTACT_URL);
            cloudHubUrlBuilder.appendEncodedPath(((Attendee) fakeAttendee).getContactId());
            handler.doCreate(cloudHubUrlBuilder.toString(), contact, new HttpClientResultCallback() {

                @Override
                public void didStartRequest() {
                    // do nothing
                }

                @Override
                public void didFinishRequest(int statusCode, HttpHeaders headers, Object response) {
                    // do nothing
                }

                @Override
                public void didFinishWithError(HubError error) {
                    // An offline error returns early and leaves the locally created contact in
                    // place.
                    if (error.getStatusCode()==HubError.HubErrorCode.DEVICE_OFFLINE) {
                        return;
                    }
                    // the share failed, so drop the locally created contact
                    CCLogger.error(TAG, "sendShareRequest", String.format("HttpClientResultCallback.didFinishWithError: failed to add contact.  Contact will be removed. hubError = %s", error));
                    // Any exception from delete is swallowed so it does not escape the callback.
                    try {
                        contact.delete();
                    } catch (Exception exception) {
                        // ignored
                    }
                }
            });
        }
    }

    protected void acceptShareRequest(Contact contact, HttpClientResultCallback callback) {
        if (AuthenticationHelper.isAuthenticated()) {
            CompassUriBuilder cloudHubUrlBuilder = new CompassUriBuilder(CompassUriBuilder.UrlType.V3_CONTACT_SHARING_ACCEPT_URL);
            cloudHubUrlBuilder.appendEncodedPath(contact.getOid());
            // Only the accept URL gets the access token appended; share and ignore do not add it
            // here.
            cloudHubUrlBuilder.appendAccessToken();
            handler.doUpdate(cloudHubUrlBuilder.toString(), contact, callback);
        }
    }

    protected void ignoreShareRequest(Contact contact, HttpClientResultCallback callback) {
        if (AuthenticationHelper.isAuthenticated()) {
            CompassUriBuilder cloudHubUrlBuilder = new CompassUriBuilder(CompassUriBuilder.UrlType.V3_CONTACT_SHARING_IGNORE_URL);
            cloudHubUrlBuilder.appendEncodedPath(contact.getOid());
            handler.doUpdate(cloudHubUrlBuilder.toString(), contact, callback);
            // Deleted right after the request is queued, without waiting for its result, so the
            // local contact is gone even if the ignore request later fails.
            contact.delete();
        }
    }
}
