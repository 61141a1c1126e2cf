package com.pelnenix.bearing.client.contactsharing;

import com.pelnenix.bearing.client.model.Contact;

import org.json.JSONObject;

/**
 * Reads the hub's contact cards.
 */
public class DTOMapper {

    /**
     * A contact from the hub's JSON, whose keys are the contact's columns.
     */
    public static Contact getContact(JSONObject json) {
        Contact contact = new Contact();
        // The contact is not saved here; a caller that means to keep it saves it.
        contact.fillFromJSON(json);
        return contact;
    }
}
