/*
 * Builds a list adapter of pending contacts, followed by accepted ones when asked, and rebuilds it
 * from scratch whenever the content observer on the event's contacts URI fires. The observer is
 * registered in onActivityCreated and removed in onDestroyView. Rows come in two kinds chosen by
 * position: plain two-line rows for contacts, and a bound row with accept and ignore buttons for
 * pending cards. A tap steps through the address-book permissions one at a time through the guide
 * activity's permission manager, then exports the contact on a background task that reports by
 * toast.
 */
package com.pelnenix.bearing.client.contactsharing;

import android.Manifest;
import android.content.Context;
import android.content.OperationApplicationException;
import android.database.ContentObserver;
import android.databinding.DataBindingUtil;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.RemoteException;
import android.support.v4.app.ListFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.eventguide.contacts.export.ContactExporter;
import com.pelnenix.bearing.client.eventguide.contacts.viewmodel.ContactsModel;
import com.pelnenix.bearing.client.model.Contact;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.model.SyncObject;
import com.pelnenix.bearing.client.util.FullName;
import com.pelnenix.bearing.client.util.db.EventContentProvider;
import com.pelnenix.bearing.client.util.permissions.PermissionDelegate;
import com.pelnenix.bearing.widget.GuideActivity;
import com.pelnenix.util.CCLogger;

import java.util.ArrayList;
import java.util.List;

/**
 * The nx://contacts screen (titled by listName): the received cards still pending, each with
 * Accept and Ignore (answered on the hub, or queued for it offline), then the contacts of the list
 * that contactsList names; a tap on a contact saves it in the address book. It lists them again
 * whenever the event's contacts change, as when the guide's sync brings new cards.
 */
public class MyContactsFragment extends ListFragment {
    private static final String TAG = MyContactsFragment.class.getSimpleName();
    /** What saving in the address book asks for, one after another. */
    private static final String[] ADDRESS_BOOK_PERMISSIONS = {Manifest.permission.WRITE_CONTACTS, Manifest.permission.READ_CONTACTS};
    /**
     * Base request code; each permission uses the base plus its index, 41 for write and 42 for
     * read, so each request has its own code.
     */
    private static final int ADDRESS_BOOK_REQUEST = 41;

    /**
     * The selected event's contacts URI, set in onActivityCreated and used both by the observer
     * and by the accept and ignore handlers.
     */
    private Uri contactsUri;
    /**
     * Its handler is on the main looper, so onChange runs on the main thread, where listContacts
     * can replace the adapter.
     */
    private final ContentObserver observer = new ContentObserver(new Handler(Looper.getMainLooper())) {
        @Override
        public void onChange(boolean selfChange) {
            listContacts();
        }
    };

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        getActivity().setTitle(getArguments().getString("listName"));
        contactsUri = EventContentProvider.buildEntityUri(Event.getSelectedEvent(), "contacts").build();
        // notifyForDescendants is true, so a change to any URI below the contacts URI also
        // rebuilds the list.
        getActivity().getContentResolver().registerContentObserver(contactsUri, true, observer);
        listContacts();
    }

    @Override
    public void onDestroyView() {
        // Unregistered before the view goes away, so a later change does not rebuild the list for
        // a view that no longer exists.
        getActivity().getContentResolver().unregisterContentObserver(observer);
        super.onDestroyView();
    }

    private static String name(Contact contact) {
        return new FullName(contact.getFirstName(), contact.getLastName(), contact.getDisplayName()).toString();
    }

    private void listContacts() {
        // A change can arrive after the fragment is detached, when there is no activity to build
        // an adapter with.
        if (getActivity() == null) {
            return;
        }
        // Copied into a new list so accepted contacts can be appended without changing what
        // ContactsModel returned.
        List<Contact> contacts = new ArrayList<>(new ContactsModel().getPendingContacts());
        // The pending cards lead the list.
        final int pendingCount = contacts.size();
        // acceptedContacts: the cards accepted on either side.
        if ("acceptedContacts".equals(getArguments().getString("contactsList"))) {
            // Pending cards keep the model's order and accepted contacts follow by first name; any
            // other contactsList value shows only the pending cards.
            contacts.addAll(SyncObject.findByCriteria(Contact.class, "status = ?", new String[]{"accepted"}, "first_name ASC"));
        }
        setListAdapter(new ArrayAdapter<Contact>(getActivity(), 0, contacts) {
            @Override
            public int getViewTypeCount() {
                // Two row layouts, so the list only recycles a row into a position of the same
                // kind.
                return 2;
            }

            @Override
            public int getItemViewType(int position) {
                // With 2 pending cards and 3 accepted contacts, positions 0 and 1 are type 1
                // (pending row) and positions 2 to 4 are type 0.
                return position < pendingCount ? 1 : 0;
            }

            @Override
            public View getView(int position, View row, ViewGroup parent) {
                final Contact contact = getItem(position);
                LayoutInflater inflater = LayoutInflater.from(getContext());
                if (getItemViewType(position) == 0) {
                    // A framework two-line row: the full name, then the organisation.
                    row = row != null ? row : inflater.inflate(android.R.layout.simple_list_item_2, parent, false);
                    ((TextView) row.findViewById(android.R.id.text1)).setText(name(contact));
                    ((TextView) row.findViewById(android.R.id.text2)).setText(contact.getOrganizationName());
                    return row;
                }
                // A recycled pending row gets new listeners below, so its buttons always act on
                // the contact it now shows.
                row = row != null ? row : DataBindingUtil.inflate(inflater, R.layout.list_item_my_contact_pending_contact, parent, false).getRoot();
                ((TextView) row.findViewById(R.id.pending_contact_name)).setText(name(contact));
                row.findViewById(R.id.pending_contact_accept).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // The hub is asked first, then the local record is marked accepted and
                        // saved; notifying the contacts URI fires this fragment's observer, which
                        // rebuilds the list from the stored state.
                        ContactShareSyncHelper.getInstance().acceptShareRequest(contact, null);
                        contact.setStatus(Contact.Status.accepted);
                        contact.save();
                        getActivity().getContentResolver().notifyChange(contactsUri, null);
                    }
                });
                row.findViewById(R.id.pending_contact_ignore).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // The local status is left to ContactShareSyncHelper, and the list is
                        // rebuilt the same way.
                        ContactShareSyncHelper.getInstance().ignoreShareRequest(contact, null);
                        getActivity().getContentResolver().notifyChange(contactsUri, null);
                    }
                });
                return row;
            }
        });
    }

    @Override
    public void onListItemClick(ListView list, View view, int position, long id) {
        // Starts the permission chain at index 0.
        saveInAddressBook((Contact) list.getItemAtPosition(position), 0);
    }

    /**
     * Saves the contact in the address book once the permissions from next on are granted.
     */
    private void saveInAddressBook(final Contact contact, final int next) {
        // The host must be a GuideActivity, which supplies the permission manager.
        final GuideActivity activity = (GuideActivity) getActivity();
        // With two permissions, next runs 0, 1, then 2, which equals the length and starts the
        // export; only a grant moves the chain on.
        if (next == ADDRESS_BOOK_PERMISSIONS.length) {
            // The application context keeps the task from holding the activity or fragment while
            // it runs.
            new ExportTask(activity.getApplicationContext(), contact).execute();
            return;
        }
        activity.getPermissionManager().requestPermission(ADDRESS_BOOK_REQUEST + next, ADDRESS_BOOK_PERMISSIONS[next],
                new PermissionDelegate(activity, ADDRESS_BOOK_PERMISSIONS[next]) {
                    @Override
                    public void onPermissionGranted() {
                        saveInAddressBook(contact, next + 1);
                    }
                });
    }

    /**
     * Saves a contact in the address book off the main thread, which it reads the network on.
     */
    private static class ExportTask extends AsyncTask<Void, Void, Boolean> {
        private final Context context;
        private final Contact contact;

        ExportTask(Context context, Contact contact) {
            this.context = context;
            this.contact = contact;
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            try {
                // Only RemoteException and OperationApplicationException are caught and turned
                // into false; any other exception is not caught here.
                new ContactExporter(context).export(contact);
                return true;
            } catch (RemoteException | OperationApplicationException e) {
                CCLogger.error(TAG, "doInBackground", "the address book refused the contact", e);
                return false;
            }
        }

        @Override
        protected void onPostExecute(Boolean saved) {
            // The toast uses the application context, so it can show after the screen is gone.
            Toast.makeText(context, saved ? R.string.my_contacts_saved : R.string.my_contacts_not_saved, Toast.LENGTH_SHORT).show();
        }
    }
}
