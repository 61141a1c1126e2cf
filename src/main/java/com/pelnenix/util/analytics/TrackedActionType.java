package com.pelnenix.util.analytics;

/**
 * The kinds of user action the app records.
 */
public enum TrackedActionType {
    /**
     * Kept in alphabetical order; place new kinds by name.
     */
    EVENT_BOOKMARK_CREATED,
    EVENT_DIRECTORY_ACTION,
    EVENT_DOWNLOADED,
    EVENT_PAGE_VIEWED,
    EVENT_PHOTO_TAKEN,
    EVENT_SOCIAL_ACTION,
    LIVE_QA_ACTION,
    PROFILE_ACTION,
    QR_SCAN
}
