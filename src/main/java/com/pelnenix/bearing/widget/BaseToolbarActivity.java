package com.pelnenix.bearing.widget;

import android.os.Bundle;
import android.view.MenuItem;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.global.controller.BaseGameActivity;

/**
 * An activity with the app's action bar; its content is the layout it names.
 */
public abstract class BaseToolbarActivity extends BaseGameActivity {

    /**
     * The content layout, or -1 when the activity sets its content itself.
     */
    protected abstract int specifyContentViewId();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        int layout = specifyContentViewId();
        // -1 is the only value that skips setContentView.
        if (layout != -1) {
            setContentView(layout);
        }
    }

    public void initActionBar() {
        // Without an action bar (set by the theme), this and the other action bar calls do
        // nothing.
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayShowTitleEnabled(true);
        }
    }

    /**
     * The action bar's home button goes back.
     */
    public void showUpButton() {
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
    }

    /**
     * As the up button, drawn as a cross: leaving drops what was entered.
     */
    public void showCancelButton() {
        showUpButton();
        if (getSupportActionBar() != null) {
            // The up button is enabled first; only the icon changes to a cross.
            getSupportActionBar().setHomeAsUpIndicator(R.drawable.icon_close);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // Home takes the same path as the back key, so any back handling the activity
            // overrides also applies to it.
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
