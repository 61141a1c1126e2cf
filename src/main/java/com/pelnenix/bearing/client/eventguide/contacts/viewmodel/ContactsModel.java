package com.pelnenix.bearing.client.eventguide.contacts.viewmodel;

import com.pelnenix.bearing.client.model.Contact;
import com.pelnenix.bearing.client.model.SyncObject;

import java.util.List;

/**
 * The selected event's contacts as the contact screens list and count them.
 */
public class ContactsModel {

    /**
     * Contacts shared with the user that they have not yet accepted or ignored, by first name.
     */
    public List<Contact> getPendingContacts() {
        // "received" and "requested" bind to the two placeholders in that order.
        return SyncObject.findByCriteria(Contact.class, "shared_or_received = ? AND status = ?",
                new String[]{"received", "requested"}, "first_name ASC");
    }

    /**
     * The count loads the whole list just to take its size.
     */
    public int getPendingContactsCount() {
        return getPendingContacts().size();
    }
}
