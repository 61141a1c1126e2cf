package com.pelnenix.bearing.client.eventguide.contacts.viewmodel;

import com.pelnenix.bearing.client.model.Contact;
import com.pelnenix.bearing.client.model.SyncObject;

/**
 * The selected event's contacts as the contact screens count them.
 */
public class ContactsModel {

    /**
     * Contacts shared with the user that they have not yet accepted or ignored.
     */
    public int getPendingContactsCount() {
        return SyncObject.findByCriteria(Contact.class, "shared_or_received = ? AND status = ?",
                new String[]{"received", "requested"}, null).size();
    }
}
