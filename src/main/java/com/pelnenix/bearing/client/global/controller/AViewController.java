package com.pelnenix.bearing.client.global.controller;

import com.pelnenix.bearing.widget.BaseToolbarActivity;

/**
 * Base of the event guide's screens; it knows whether its search view is expanded.
 */
public abstract class AViewController extends BaseToolbarActivity {
    /**
     * Starts false in each new instance. Nothing in this class restores it after recreation.
     */
    private boolean searchViewExpanded;

    public boolean isSearchViewExpanded() {
        return searchViewExpanded;
    }

    public void setSearchViewExpanded(boolean searchViewExpanded) {
        this.searchViewExpanded = searchViewExpanded;
    }
}
