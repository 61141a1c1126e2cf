package com.pelnenix.bearing.client.eventguide.contacts.export;

import android.accounts.Account;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.net.Uri;
import android.os.RemoteException;
import android.provider.ContactsContract;

import com.pelnenix.bearing.client.model.Contact;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.util.resource.loadable.ILoadable;

import java.util.ArrayList;

/**
 * Saves a contact in the device's address book, on the phone, in a group named after the event.
 * It reads the network for the contact's picture, so it runs off the main thread.
 */
public class ContactExporter {
    private static final Account PHONE = new Account("Phone", "phone");

    private final ContentResolver contentResolver;

    public ContactExporter(Context context) {
        contentResolver = context.getContentResolver();
    }

    /**
     * The results of the address book's inserts, the raw contact's first.
     */
    public ContentProviderResult[] export(Contact contact) throws RemoteException, OperationApplicationException {
        // An icon that already exists is not fetched again. fetch is the step that reaches the
        // network, which is why export must run off the main thread.
        ILoadable icon = contact.getIcon();
        if (icon != null && !icon.exists()) {
            icon.fetch();
        }
        // The group is looked up or inserted by its own query and insert before the batch runs, so
        // it stays in the address book even if the batch fails.
        ArrayList<ContentProviderOperation> operations = new ContactContentProviderBuilder().generateContentProviderContactOperation(PHONE, contact, eventGroupId());
        // The batch runs in list order, and the results come back in the same order.
        return contentResolver.applyBatch(ContactsContract.AUTHORITY, operations);
    }

    /**
     * The address book's group of the selected event, made when it has none.
     */
    private long eventGroupId() {
        Event event = Event.getSelectedEvent();
        String title = event != null ? event.getName() : null;
        try (Cursor cursor = contentResolver.query(ContactsContract.Groups.CONTENT_URI, new String[]{ContactsContract.Groups._ID},
                ContactsContract.Groups.TITLE + " = ?", new String[]{title}, null)) {
            // When several groups share the title, the first row returned is used.
            if (cursor != null && cursor.moveToFirst()) {
                return cursor.getLong(0);
            }
        }
        // Past this point no group has the title, so one is made.
        ContentValues group = new ContentValues();
        group.put(ContactsContract.Groups.TITLE, title);
        Uri inserted = contentResolver.insert(ContactsContract.Groups.CONTENT_URI, group);
        // The inserted URI ends in the new row's id; for example, ".../groups/12" gives 12. When
        // the insert returns no URI, the result is -1.
        return inserted != null ? Long.parseLong(inserted.getLastPathSegment()) : -1;
    }
}
