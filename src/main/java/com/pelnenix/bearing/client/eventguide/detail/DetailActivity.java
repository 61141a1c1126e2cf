/*
 * Chooses the detail fragment class from the intent's tableName extra through the DETAILS map and
 * shows it in the container, passing the intent extras as its arguments. A table name that is
 * missing or not in the map closes the activity.
 */
package com.pelnenix.bearing.client.eventguide.detail;

import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.eventguide.detail.fragment.AppointmentDetailFragment;
import com.pelnenix.bearing.client.eventguide.detail.fragment.PageDetailFragment;
import com.pelnenix.bearing.client.eventguide.detail.fragment.SessionDetailFragment;
import com.pelnenix.bearing.widget.GuideActivity;

import java.util.HashMap;
import java.util.Map;

/**
 * The nx://detail screen: the detail page of the row its tableName and oid name.
 */
public class DetailActivity extends GuideActivity {
    /**
     * Maps table names to detail fragments; supporting another table means adding an entry here.
     */
    private static final Map<String, Class<? extends Fragment>> DETAILS = new HashMap<>();

    static {
        DETAILS.put("activities", SessionDetailFragment.class);
        DETAILS.put("pages", PageDetailFragment.class);
        DETAILS.put("schedule_items", AppointmentDetailFragment.class);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Class<? extends Fragment> detail = DETAILS.get(getIntent().getStringExtra("tableName"));
        if (detail == null) {
            finish();
            return;
        }
        // This runs only on first creation, because after recreation the fragment manager restores
        // the existing fragment, and adding it again would duplicate it.
        if (savedInstanceState == null) {
            try {
                // newInstance needs a public no-argument constructor, and failures are rethrown as
                // an unchecked IllegalStateException.
                Fragment fragment = detail.newInstance();
                fragment.setArguments(getIntent().getExtras());
                exchangeFragmentByTag(fragment, "centerFragment", R.id.container);
            } catch (InstantiationException | IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }
    }
}
