/*
 * Hosts two tabs whose selection decides which event list fragment fills the content area, a
 * search menu item whose query is passed to that fragment, and a drawer holding the My Account
 * fragment. A SearchParcel holds whether search is open and which query was submitted. Tab
 * changes, submits and search collapses all rebuild the list through showList with that query. The
 * parcel and the tab index are saved and restored across recreation. Permission results are
 * forwarded to one lazily created PermissionManager.
 */
package com.pelnenix.bearing.client.eventdirectory.controller;

import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.widget.SearchView;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;

import com.pelnenix.bearing.R;
import com.pelnenix.pollingsdk.client.SurveyPollingInitializer;
import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.eventdirectory.event.CurrentAndFutureEventsListFragment;
import com.pelnenix.bearing.client.eventdirectory.event.PastEventsListFragment;
import com.pelnenix.bearing.client.eventdirectory.view.SearchableView;
import com.pelnenix.bearing.client.global.controller.SearchParcel;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.util.permissions.ManagedPermissionActivity;
import com.pelnenix.bearing.client.util.permissions.PermissionManager;
import com.pelnenix.bearing.widget.BaseToolbarActivity;

/**
 * The event directory: the current and upcoming events and the past events in two tabs, a search
 * across the directory, and the My Account panel in its drawer.
 */
public class EventDirectoryController extends BaseToolbarActivity implements ManagedPermissionActivity, SearchableView {
    private DrawerLayout drawerLayout;
    private ActionBarDrawerToggle drawerToggle;
    private PermissionManager permissionManager;
    private TabLayout tabs;
    private MenuItem searchItem;
    /**
     * Starts empty, so a fresh launch has search closed and no query; on recreation it is replaced
     * by the saved parcel.
     */
    private SearchParcel searchParcel = new SearchParcel();

    @Override
    protected int specifyContentViewId() {
        return R.layout.event_directory_layout;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.directory_title);
        drawerLayout = (DrawerLayout) findViewById(R.id.event_directory_drawer_layout);
        drawerToggle = new ActionBarDrawerToggle(this, drawerLayout, R.string.directory_drawer_open, R.string.directory_drawer_close);
        drawerLayout.addDrawerListener(drawerToggle);
        showUpButton();
        tabs = (TabLayout) findViewById(R.id.event_directory_tabs);
        tabs.addTab(tabs.newTab().setText(R.string.directory_tab_current_and_future));
        tabs.addTab(tabs.newTab().setText(R.string.directory_tab_past));
        // Only a fresh start adds the drawer and list fragments; on recreation the fragment
        // manager restores them, so only the search state and tab are read back.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction().add(R.id.event_directory_drawer, new MyAccountFragment(), "myAccount").commit();
            showList(null);
        } else {
            searchParcel = savedInstanceState.getParcelable("searchParcel");
            tabs.getTabAt(savedInstanceState.getInt("tab")).select();
        }
        // The listener is added after the saved tab is selected, so restoring the tab does not
        // replace the list the fragment manager already restored.
        tabs.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                showList(searchParcel.getOngoingSearch());
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
            }
        });
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Whenever the directory shows, as when Back leaves a guide, no event's guide is in use,
        // so its surveys are no longer polled.
        SurveyPollingInitializer.getInstance().stopPollingSDK();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putParcelable("searchParcel", searchParcel);
        outState.putInt("tab", tabs.getSelectedTabPosition());
    }

    /**
     * Shows the selected tab's list, searched for the query when there is one.
     */
    private void showList(String query) {
        // Position 1 is the past tab; any other position, including -1 when no tab is selected,
        // gives the current and future list. The query goes into the arguments even when null, and
        // replace swaps out whichever list was shown under the "eventList" tag.
        Fragment list = tabs.getSelectedTabPosition() == 1 ? new PastEventsListFragment() : new CurrentAndFutureEventsListFragment();
        Bundle arguments = new Bundle();
        arguments.putString("query", query);
        list.setArguments(arguments);
        getSupportFragmentManager().beginTransaction().replace(R.id.event_directory_content, list, "eventList").commit();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        searchItem = menu.add(R.string.directory_search);
        searchItem.setIcon(android.R.drawable.ic_menu_search);
        searchItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);
        final SearchView searchView = new SearchView(getSupportActionBar().getThemedContext());
        searchView.setQueryHint(getString(R.string.directory_search_hint));
        searchItem.setActionView(searchView);
        searchItem.setOnActionExpandListener(new MenuItem.OnActionExpandListener() {
            @Override
            public boolean onMenuItemActionExpand(MenuItem item) {
                searchParcel.setSearchExpanded(true);
                return true;
            }

            @Override
            public boolean onMenuItemActionCollapse(MenuItem item) {
                searchParcel.setSearchExpanded(false);
                // Only a collapse that ends an actual search rebuilds the list unfiltered; closing
                // search with nothing submitted leaves the list alone.
                if (searchParcel.getOngoingSearch() != null) {
                    searchParcel.setOngoingSearch(null);
                    showList(null);
                }
                return true;
            }
        });
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                // An empty query clears the search to null instead of filtering; otherwise the
                // trimmed text is stored and the list is rebuilt with it, then focus leaves the
                // field.
                searchParcel.setOngoingSearch(TextUtils.isEmpty(query) ? null : query.trim());
                showList(searchParcel.getOngoingSearch());
                searchView.clearFocus();
                return true;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                // Returning false leaves typing to the SearchView itself; the list only changes on
                // submit.
                return false;
            }
        });
        // After recreation with search open, the item is expanded again and the saved query is
        // shown without submitting it, since the restored list already carries that query in its
        // arguments.
        if (searchParcel.isSearchExpanded()) {
            searchItem.expandActionView();
            searchView.setQuery(searchParcel.getOngoingSearch(), false);
        }
        return true;
    }

    @Override
    public void expandSearchView() {
        // The item exists only once the options menu is built, so a call before that does nothing.
        if (searchItem != null) {
            searchItem.expandActionView();
        }
    }

    public SearchParcel getSearchParcel() {
        return searchParcel;
    }

    /**
     * The attendee hub app lists only downloaded events; with none left, the directory opens its
     * search so that an event can be found.
     */
    public void checkShowingSearchScreen() {
        if (ApplicationDelegate.isAttendeeHubApp() && Event.getDownloadedEvents().isEmpty()) {
            expandSearchView();
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Synced after the activity restores its state, so the toolbar indicator matches whether
        // the drawer is open.
        drawerToggle.syncState();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The drawer toggle gets the toolbar's home tap first, opening or closing the drawer;
        // other items go to the base class.
        return drawerToggle.onOptionsItemSelected(item) || super.onOptionsItemSelected(item);
    }

    public void closeDrawer() {
        drawerLayout.closeDrawer(GravityCompat.START);
    }

    @Override
    public PermissionManager getPermissionManager() {
        // Created on first use and kept, so the results forwarded below reach the same manager
        // that made the requests.
        if (permissionManager == null) {
            permissionManager = new PermissionManager(this);
        }
        return permissionManager;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        getPermissionManager().onRequestPermissionsResult(requestCode, permissions, grantResults);
    }
}
