package com.pelnenix.bearing.client.eventguide.sync.downsync;

import android.net.Uri;
import android.os.Messenger;

import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.account.AuthenticationHelper;
import com.pelnenix.bearing.client.annotation.DBContext;
import com.pelnenix.bearing.client.contactsharing.DTOMapper;
import com.pelnenix.bearing.client.eventdirectory.event.AsyncSyncTask;
import com.pelnenix.bearing.client.global.service.CompassUriBuilder;
import com.pelnenix.bearing.client.global.service.CompassUriBuilder.UrlType;
import com.pelnenix.bearing.client.global.service.HubError;
import com.pelnenix.bearing.client.model.Contact;
import com.pelnenix.bearing.client.model.Contact.SharedOrReceived;
import com.pelnenix.bearing.client.model.Contact.Status;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.util.db.DBTransaction;
import com.pelnenix.bearing.client.util.db.DatabaseQueryHelper;
import com.pelnenix.bearing.client.util.db.EventContentProvider;
import com.pelnenix.bearing.client.util.db.StorageManager;
import com.pelnenix.bearing.client.util.db.database.SQLiteDatabaseHolder;
import com.pelnenix.bearing.net.httpclient.CompassHttpClient;
import com.pelnenix.bearing.net.httpclient.CompassHttpResult;
import com.pelnenix.bearing.net.httpclient.HttpClientResultCallback;
import com.pelnenix.util.CCLogger;
import com.pelnenix.util.StringUtility;
import com.cvent.oss.android.util.ThreadUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class will sync Contacts Shared To the Client
 */
public class ContactSync implements ISyncTask
{
    private static final String TAG = "ContactSync";
    
    // If an error occurs during network calls and such, it should get put here
    private HubError error;

    private HttpClientResultCallback callback;

    private final AtomicBoolean interrupt;
    
    public ContactSync(HttpClientResultCallback callback, AtomicBoolean interrupt)
    {
        this.callback = callback;
        // A null flag is replaced with a private one, so checkInterrupt never meets null and
        // interrupt still works.
        this.interrupt = interrupt != null ? interrupt : new AtomicBoolean();
    }

    public HubError getError()
    {
        return error;
    }

    public HttpClientResultCallback getCallback()
    {
        return callback;
    }

    @Override
    public void sync(Messenger replyResults) throws InterruptedException
    {
        // The received list is fetched first; the shared list is fetched only when that call left
        // no error, otherwise it stays empty.
        // The callback hears of a failure once, from ContactsFetchAsync, so the lists are fetched
        // without telling it.
        List<Contact> receivedContacts = refreshContactsList(UrlType.V3_CONTACT_SHARING_LIST_RECIEVED_ALL_URL, null);
        List<Contact> sharedContacts = new ArrayList<Contact>();

        // error is set by refreshContactsList on a failed request, so a failure in the first call
        // skips the second request.
        if (error == null)
        {
            sharedContacts = refreshContactsList(UrlType.V3_CONTACT_SHARING_LIST_SHARED_URL, null);
        }

        StorageManager storageManager = StorageManager.getInstance();
        DatabaseQueryHelper databaseHelper = storageManager.getDatabaseQueryHelper();
        // The contacts table is altered before the transaction writes to it, on every sync.
        databaseHelper.alterContactsTable();
        ContactsDBTransaction transaction = new ContactsDBTransaction(receivedContacts, sharedContacts);
        // Both lists are written in a single EVENT-context transaction, even when a fetch failed
        // and a list is empty.
        databaseHelper.executeInTransaction(DBContext.DBContextType.EVENT, transaction);

        // send back DONE message
        SyncTaskHelper.sendDoneMessage(this, replyResults);
    }

    @Override
    public void sync() throws InterruptedException
    {
        sync(null);
    }

    public void checkInterrupt() throws InterruptedException
    {
        if (this.interrupt.get())
            throw new InterruptedException();
    }

    @Override
    public void interrupt()
    {
        this.interrupt.set(true);
    }
    
    /**
     * This method fetches a list of Contacts via the api and parses them into DTOs.
     * 
     * @param delegate - The HttpClientResultCallback that is told about request errors.
     * @return the parsed contacts; an empty list when nothing could be fetched.
     * @throws InterruptedException
     */
    protected List<Contact> refreshContactsList(UrlType contactListRequestURL, final HttpClientResultCallback delegate) throws InterruptedException
    {
        List<Contact> contacts = new ArrayList<Contact>();
        
        // Without an authenticated user or a selected event no request is made and an empty list
        // is returned, with error left unchanged.
        if(AuthenticationHelper.isAuthenticated() && Event.getSelectedEventOid() != null)
        {
            final CompassUriBuilder builder = new CompassUriBuilder(contactListRequestURL);
            builder.appendAccessToken();

            String url = builder.toString();
            
            if(StringUtility.isNullOrEmpty(url))
            {
                CCLogger.error(TAG, "refreshContactsList", String.format("Error - contact request url was null. contactListRequestURL = %s, delegate = %s", contactListRequestURL, delegate));
                return contacts;
            }

            CompassHttpClient httpClient = CompassHttpClient.getInstance();
            CompassHttpResult result = httpClient.synchronousGet(url);
            
            if (result.getError() != null)
            {
                // The error is kept on the instance so sync and onPostExecute can read it after
                // this call returns.
                error = result.getError();

                if (delegate != null)
                {
                    // The delegate is told on the main thread; it reads the error field when the
                    // runnable runs, not its value at this point.
                    ThreadUtil.runOnMainThread(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            delegate.didFinishWithError(error);
                        }
                    });
                }
            }
            else
            {
                com.pelnenix.net.response.Result httpResult = result.getResult();

                // A successful reply whose body is not a JSON array yields an empty list with no
                // error recorded.
                if (httpResult != null && httpResult.getObject() instanceof JSONArray)
                {
                    // Each contact is tagged with the list it came from.
                    return processContactListResponse((JSONArray) httpResult.getObject(),
                            contactListRequestURL == UrlType.V3_CONTACT_SHARING_LIST_SHARED_URL ? SharedOrReceived.shared : SharedOrReceived.received);
                }

            }

        }
        return contacts;
    }
    /**
     * This method converts the JSON into Contact DTO objects
     * @param jsonArray
     * @param sharedStatus
     * @throws InterruptedException if thread is interrupted during processing
     */
    protected List<Contact> processContactListResponse(JSONArray jsonArray, SharedOrReceived sharedStatus) throws InterruptedException
    {

        List<Contact> contacts = new ArrayList<Contact>();

        if (jsonArray == null)
        {
            return contacts;
        }

        if (sharedStatus == null)
        {
            return contacts;
        }

        for (int i = 0; i < jsonArray.length(); i++)
        {
            // Checked once per element, so an interrupt stops parsing between contacts and throws
            // out of sync before anything is saved.
            checkInterrupt();

            try
            {
                JSONObject json = jsonArray.getJSONObject(i);
                Contact usr = DTOMapper.getContact(json);
                usr.setSharedOrReceived(sharedStatus);
                // Drop a display name that is only the first and last name.
                cleanUpDisplayName(usr);

                contacts.add(usr);

            }
            catch (JSONException ex)
            {
                CCLogger.error(TAG, "processHubResult", String.format("error getting contact JSON before saving to database. result size = %s, i = %s, contact status = %s, error message = %s", jsonArray.length(), i, sharedStatus, ex.getMessage()), ex);
            }
            catch (Exception ex)
            {
                CCLogger.error(TAG, "getAllContacts", String.format("error inserting contact to database. result size = %s, i = %s, contact status = %s, error message = %s", jsonArray.length(), i, sharedStatus, ex.getMessage()), ex);
            }
        }

        return contacts;

    }

    private void cleanUpDisplayName(Contact usr)
    {
        
        String fName = usr.getFirstName();
        String lName = usr.getLastName();
        String disPlayString = usr.getDisplayName();
        // A null or empty display name is left as it is.
        if(!StringUtility.isNullOrEmpty(disPlayString))
        {
          // For example "Ann" and "Lee" rebuild "Ann Lee"; a display name equal to that is cleared
          // to "". A null first or last name formats as "null".
          String rebuiltDisplayStr =  String.format("%s %s",fName, lName);
          if(rebuiltDisplayStr.equals(disPlayString))
          {
              usr.setDisplayName("");
          }
          
        }
    }

    /**
     * This in-transaction database task saves the received and shared contacts
     * in the database.
     */
    static class ContactsDBTransaction extends DBTransaction 
    {
        private List<Contact> received;
        private List<Contact> shared;
        
        ContactsDBTransaction(List<Contact> received, List<Contact> shared)
        {
            this.received = received;
            this.shared = shared;
        }

        /**
         * Method used for saving the contacts with received status in the database.
         * 
         * @return true if any contact was saved.
         */
        private boolean saveReceivedContacts(SQLiteDatabaseHolder dbHolder)
        {
            
            boolean saved = false;
            for (Contact contact : received)
            {
                
                if (contact == null)
                {
                    continue;
                }

                if (saveContact(dbHolder, contact))
                {
                    saved = true;
                }
                
            }

            return saved;
            
        }

        /**
         * Method used for saving the contacts with shared status in the database.
         * 
         * @return true if any contact was saved.
         */
        private boolean saveSharedContacts(SQLiteDatabaseHolder dbHolder)
        {

            boolean saved = false;
            for (Contact contact : shared)
            {
                if (contact == null)
                {
                    continue;
                }

                // Public shared contacts are saved as accepted, the others as requested.
                contact.setStatus(contact.isPublic() ? Status.accepted : Status.requested);
                
                if (saveContact(dbHolder, contact))
                {
                    saved = true;
                }
            }

            return saved;

        }
        
        /**
         * This method actually saves a Contact to the db. It checks to see if the contact has changed
         * before saving, so we don't make pointless DB calls.
         * 
         * @return true if the contact was saved successfully.
         */
        private boolean saveContact(SQLiteDatabaseHolder dbHolder, Contact contact)
        {
            // An unchanged contact is not written; the holder is given a chance to yield its lock
            // to other writers instead.
            if (contact.hasChanged())
            {
                long rowsAffected = contact.save();
                // Any non-negative count from save counts as saved, including zero.
                if (rowsAffected >= 0)
                {
                    return true;
                }
            }
            else
            {
                dbHolder.yieldIfContendedSafely();
            }

            return false;
        }


        @Override
        public boolean runWithDb(SQLiteDatabaseHolder dbHolder)
        {
            boolean wasSuccessful = false;

            // Shared contacts are saved before received ones.
            boolean savedSharedContacts = saveSharedContacts(dbHolder);
            if (savedSharedContacts)
            {
                wasSuccessful = true;
            }

            boolean savedReceivedContacts = saveReceivedContacts(dbHolder);
            if (savedReceivedContacts)
            {
                wasSuccessful = true;
            }

            // Observers of the selected event's contacts URI are notified only when at least one
            // contact was saved.
            if (wasSuccessful)
            {
                final Uri uri = EventContentProvider.buildEntityUri(Event.getSelectedEvent(), "contacts").build();
                ApplicationDelegate.getContext().getContentResolver().notifyChange(uri, null);
            }

            // Always reports success, even when nothing was saved.
            return true;
        }

    }
    
    /**
     * Runs the contact sync in the background and reports the result to the callback
     * in onPostExecute.
     */
    public static class ContactsFetchAsync extends AsyncSyncTask
    {
        public ContactsFetchAsync(HttpClientResultCallback resultDelegate)
        {
            super(new ContactSync(resultDelegate, null));
        }
        
        @Override
        protected void onPostExecute(Void result)
        {
            // The task is read before super.onPostExecute runs so the error and callback are taken
            // from this ContactSync.
            ContactSync contactSync = (ContactSync)this.getSyncTask();
            
            super.onPostExecute(result);
            
            HubError syncError = contactSync.getError();
            
            if (syncError != null)
            {
                // Sync failed.  Report the error to the callback.
                CCLogger.error(TAG, "onPostExecute: error has occurred.  contacts fetch did not complete.");
                
                if (contactSync.getCallback() != null)
                {
                    contactSync.getCallback().didFinishWithError(syncError);
                }
            }
            else if (contactSync.getCallback() != null)
            {
                // Success is reported with status 0 and null payloads; the saved contacts are not
                // passed on.
                contactSync.getCallback().didFinishRequest(0, null, null);
            }
        }
    }
}
