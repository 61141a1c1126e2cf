package com.pelnenix.bearing.client.eventguide.detail;

/**
 * Actions on a detail page that make content the user's account keeps.
 */
public enum SyncableAction {
    NOTE,
    PHOTO,
    SHARE_TO_COMPASS_ITEM
}
