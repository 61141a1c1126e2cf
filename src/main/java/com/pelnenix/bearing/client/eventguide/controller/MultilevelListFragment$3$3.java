package com.pelnenix.bearing.client.eventguide.controller;

import android.support.v4.view.MenuItemCompat;
import android.view.MenuItem;

/**
 * Passes search item expand and collapse to the list fragment; returning true lets the action view
 * expand or collapse.
 */
class MultilevelListFragment$3$3 implements MenuItemCompat.OnActionExpandListener {

    MultilevelListFragment$3$3(MultilevelListFragment$3 outer) {
        this.outer = outer;
    }

    public boolean onMenuItemActionCollapse(MenuItem item) {
        outer.listFragment.onCollapseSearchView();
        return true;
    }

    public boolean onMenuItemActionExpand(MenuItem item) {
        outer.listFragment.onExpandSearchView(item);
        return true;
    }

    final MultilevelListFragment$3 outer;
}
