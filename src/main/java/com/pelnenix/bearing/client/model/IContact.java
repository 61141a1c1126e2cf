package com.pelnenix.bearing.client.model;

/**
 * Someone a contact can be shared with.
 */
public interface IContact {
    /**
     * The id used to share with this person.
     */
    String getContactId();

    String getFirstName();

    String getLastName();

    String getSuffix();
}
