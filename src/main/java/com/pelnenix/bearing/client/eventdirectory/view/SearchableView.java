package com.pelnenix.bearing.client.eventdirectory.view;

/**
 * A screen with a search view that its content can open.
 */
public interface SearchableView {
    /**
     * Called by the screen's content to open the search view.
     */
    void expandSearchView();
}
