package com.pelnenix.bearing.client.model;

/**
 * A model the app sends to the hub: the columns it sends.
 */
public interface IUpSyncable {
    /**
     * Columns not listed here stay local.
     */
    String[] upSyncedFields();
}
