package com.pelnenix.bearing.client.socialsharing.handlers;

import com.pelnenix.bearing.client.account.AuthenticationHelper;
import com.pelnenix.bearing.client.global.service.CompassUriBuilder;
import com.pelnenix.bearing.client.model.CompassItem;
import com.pelnenix.bearing.net.httpclient.HttpClientResultCallback;
import com.pelnenix.bearing.net.queue.CompassHubHandler;
import com.pelnenix.util.CCLogger;

/**
 * A Hub Handler for Notes Service specific transactions: creating, updating and deleting notes.
 *
 */
public class NotesSharingHubHandler {

   public static final String TAG = NotesSharingHubHandler.class.getSimpleName();

   private CompassHubHandler handler = new CompassHubHandler();

   /**
    * Adds a CompassItem to the hub service
    * @param compassItem the message we want to share
    * @param callback the callback to send result back
    */
   public void add(CompassItem compassItem, HttpClientResultCallback callback) {
      // Without login nothing is sent and the callback is never called, so callers get no error
      // report.
      if (AuthenticationHelper.isAuthenticated()) {
         CompassUriBuilder uri = new CompassUriBuilder(CompassUriBuilder.UrlType.V3_NOTES_URL);
         handler.doCreate(uri.toString(), compassItem, callback);
      } else {
         if(compassItem != null){
            CCLogger.warn(TAG, "add", "could not add compass item.  user is not logged in! compassItem=" + compassItem);
         }
      }
   }

   public void update(CompassItem compassItem, HttpClientResultCallback callback) {
      // we need to be logged in...  and we need to have a valid compass item
      if (AuthenticationHelper.isAuthenticated() && compassItem != null) {
         CompassUriBuilder uri = new CompassUriBuilder(CompassUriBuilder.UrlType.V3_NOTES_URL);
         // The oid is appended as an already encoded path segment, so it must not need escaping.
         uri.appendEncodedPath(compassItem.getOid());
         handler.doUpdate(uri.toString(), compassItem, callback);
      } else {
         if(compassItem != null){
            CCLogger.warn(TAG, "update",
                    "could not update compass item.  user is not logged in! compassItem=" + compassItem);
         }
      }
   }

   /**
    * Unlike add and update, there is no login or null check; a null item throws
    * NullPointerException.
    */
   public void deleteItem(CompassItem compassItem, HttpClientResultCallback callback) {
      CompassUriBuilder uri = new CompassUriBuilder(CompassUriBuilder.UrlType.V3_NOTES_URL);
      uri.appendEncodedPath(compassItem.getOid());
      handler.doDelete(uri.toString(), compassItem, callback);
   }
}
