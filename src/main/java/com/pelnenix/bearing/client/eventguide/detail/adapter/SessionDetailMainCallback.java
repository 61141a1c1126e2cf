package com.pelnenix.bearing.client.eventguide.detail.adapter;

/**
 * Takes the taps on a session detail's buttons: 0 notes, 1 reminder, 2 schedule, 3 bookmark,
 * 4 photo.
 */
public interface SessionDetailMainCallback {
    /**
     * idBottomButton is a position in that order, not a view id.
     */
    void bottomButtonClicked(int idBottomButton);
}
