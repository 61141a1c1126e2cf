package com.pelnenix.bearing.client.eventdirectory.controller;

import android.os.Bundle;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.view.MenuItem;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.util.permissions.ManagedPermissionActivity;
import com.pelnenix.bearing.client.util.permissions.PermissionManager;
import com.pelnenix.bearing.widget.BaseToolbarActivity;

/**
 * The event directory, with the My Account panel in its drawer.
 */
public class EventDirectoryController extends BaseToolbarActivity implements ManagedPermissionActivity {
    private DrawerLayout drawerLayout;
    private ActionBarDrawerToggle drawerToggle;
    private PermissionManager permissionManager;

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
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction().add(R.id.event_directory_drawer, new MyAccountFragment(), "myAccount").commit();
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        drawerToggle.syncState();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return drawerToggle.onOptionsItemSelected(item) || super.onOptionsItemSelected(item);
    }

    public void closeDrawer() {
        drawerLayout.closeDrawer(GravityCompat.START);
    }

    @Override
    public PermissionManager getPermissionManager() {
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
