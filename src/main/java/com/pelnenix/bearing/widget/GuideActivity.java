/*
 * Hosts a guide screen: content in R.id.container, EventExtrasFragment in the side drawer, and a
 * headless AccessHandler fragment. onCreate restores the active event before anything else. It
 * then wires the drawer toggle and adds the two fragments once. On first creation, it shows the
 * fragment UrlMap maps the intent's URL to. Menu navigation goes first to DrawerNavigationHelper
 * and then to the AccessHandler. An action set with setDrawerClosedAction waits until the drawer
 * next closes. onStop records the time per event, and onStart asks AuthenticationHelper to check
 * for inactivity.
 */
package com.pelnenix.bearing.widget;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.view.MenuItem;
import android.view.View;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.account.AuthenticationHelper;
import com.pelnenix.bearing.client.eventguide.eventextras.EventExtrasFragment;
import com.pelnenix.bearing.client.eventguide.helper.ActiveEventHelper;
import com.pelnenix.bearing.client.global.helper.PreferencesHelper;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.model.LaunchItem;
import com.pelnenix.bearing.client.navigation.DrawerNavigationHelper;
import com.pelnenix.bearing.client.navigation.UrlMap;
import com.pelnenix.bearing.client.navigation.access.AccessHandler;
import com.pelnenix.bearing.client.util.permissions.ManagedPermissionActivity;
import com.pelnenix.bearing.client.util.permissions.PermissionManager;

/**
 * A screen of an event's guide: its content in R.id.container, the event's side menu in a drawer,
 * and an AccessHandler that opens what the user may see. Started for an nx:// URL whose screen is
 * a fragment, it shows that fragment with the intent's extras as its arguments. It records when
 * the user leaves the guide, for the event's inactivity logout.
 */
public class GuideActivity extends BaseToolbarActivity implements ActiveEventHelper.IActiveEventContext, ManagedPermissionActivity {
    /** The event this screen shows. */
    protected Event event;

    /**
     * Found in onCreate; closeDrawer relies on onCreate having run.
     */
    private DrawerLayout drawerLayout;
    private ActionBarDrawerToggle drawerToggle;
    /**
     * A single pending action; it is cleared when it runs or when a new one replaces it.
     */
    private Runnable drawerClosedAction;
    /**
     * Created on first request by getPermissionManager.
     */
    private PermissionManager permissionManager;

    @Override
    protected int specifyContentViewId() {
        return R.layout.guide_layout;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The event is set before super.onCreate, which restores saved fragments and sets the
        // content view, so those fragments can already see it through getActiveEvent.
        ActiveEventHelper.initActiveEvent(savedInstanceState, getIntent(), this);
        super.onCreate(savedInstanceState);
        drawerLayout = (DrawerLayout) findViewById(R.id.guide_drawer_layout);
        drawerToggle = new ActionBarDrawerToggle(this, drawerLayout, R.string.directory_drawer_open, R.string.directory_drawer_close) {
            @Override
            public void onDrawerClosed(View drawerView) {
                super.onDrawerClosed(drawerView);
                if (drawerClosedAction != null) {
                    // The action is cleared before it runs. If it sets a new action, that one is
                    // kept for the next close instead of being wiped out.
                    Runnable action = drawerClosedAction;
                    drawerClosedAction = null;
                    action.run();
                }
            }
        };
        drawerLayout.addDrawerListener(drawerToggle);
        showUpButton();
        // After recreation the fragment manager has already restored both fragments, so adding
        // them again would make duplicates.
        if (getSupportFragmentManager().findFragmentByTag(AccessHandler.TAG) == null) {
            // commitNow makes the AccessHandler findable by tag as soon as onCreate returns.
            getSupportFragmentManager().beginTransaction()
                    .add(new AccessHandler(), AccessHandler.TAG)
                    .replace(R.id.guide_drawer, new EventExtrasFragment(), "eventExtras")
                    .commitNow();
        }
        String url = getIntent().getDataString();
        // Only on first creation; after recreation the saved "centerFragment" is restored instead
        // of being made again.
        if (savedInstanceState == null && UrlMap.getInstance().isFragment(url)) {
            try {
                // The mapped class needs an accessible no-argument constructor. If it has none,
                // the failure is rethrown as IllegalStateException.
                Fragment fragment = (Fragment) UrlMap.getInstance().screenFor(url).newInstance();
                // The intent's extras become the fragment's arguments, so whatever the opener put
                // in the intent reaches the fragment.
                fragment.setArguments(getIntent().getExtras());
                exchangeFragmentByTag(fragment, "centerFragment", R.id.container);
            } catch (InstantiationException | IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // After the saved state is restored, the toggle's icon is brought in line with whether the
        // drawer is open.
        drawerToggle.syncState();
    }

    @Override
    protected void onStart() {
        super.onStart();
        AuthenticationHelper.checkUserInactivity(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (event != null) {
            // The stop time is stored under the event's oid. Nothing is recorded when no event is
            // set.
            PreferencesHelper.setInactivityTimestampForEvent(event.getOid(), System.currentTimeMillis());
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        ActiveEventHelper.saveActiveEvent(outState, this);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The drawer toggle gets the item first. Only if it does not consume it does
        // BaseToolbarActivity's handling run, where home means back.
        return drawerToggle.onOptionsItemSelected(item) || super.onOptionsItemSelected(item);
    }

    @Override
    public Event getActiveEvent() {
        return event;
    }

    @Override
    public void setActiveEvent(Event event) {
        this.event = event;
    }

    public void exchangeFragmentByTag(Fragment fragment, String tag, int containerId) {
        // commitAllowingStateLoss lets this run even after state is saved, but such a change may
        // be lost if the activity is recreated.
        getSupportFragmentManager().beginTransaction().replace(containerId, fragment, tag).commitAllowingStateLoss();
    }

    public AccessHandler getAccessHandler() {
        // Null before onCreate has added the handler.
        return (AccessHandler) getSupportFragmentManager().findFragmentByTag(AccessHandler.TAG);
    }

    /**
     * Opens a URL of the guide, as the side menu's helper does, or through the access handler.
     */
    public void navigateToLaunchItem(String url, LaunchItem item) {
        // The access handler is used only when DrawerNavigationHelper reports that it did not open
        // the URL itself.
        if (!DrawerNavigationHelper.open(url, this, item)) {
            getAccessHandler().handleAccessToView(url, item);
        }
    }

    @Override
    public PermissionManager getPermissionManager() {
        // Made once and reused, so every permission result reaches the same manager.
        if (permissionManager == null) {
            permissionManager = new PermissionManager(this);
        }
        return permissionManager;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Every permission result is passed on, whatever its request code.
        getPermissionManager().onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    public void closeDrawer() {
        drawerLayout.closeDrawer(GravityCompat.START);
    }

    /**
     * Runs once the drawer has closed, so a screen opened from the menu does not start under a
     * closing drawer.
     */
    public void setDrawerClosedAction(Runnable action) {
        // Replaces any action still waiting. If the drawer is already closed, the action waits for
        // its next close.
        drawerClosedAction = action;
    }

    /**
     * The login button of the game's leaderboard (its layout's onClick).
     */
    public void onGameLoginClicked(View button) {
        // Both false flags are passed through to redirectToLoginPage unchanged.
        AuthenticationHelper.redirectToLoginPage(this, false, false);
    }
}
