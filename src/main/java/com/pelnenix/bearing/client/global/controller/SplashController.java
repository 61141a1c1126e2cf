package com.pelnenix.bearing.client.global.controller;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.eventdirectory.controller.EventDirectoryController;
import com.pelnenix.bearing.client.eventguide.controller.EventGuideController;
import com.pelnenix.bearing.client.eventguide.helper.ActiveEventHelper;
import com.pelnenix.bearing.client.model.Event;

/**
 * The launcher screen: it opens the guide of the active event (the one its intent hands on, or the
 * selected downloaded event), or else the event directory.
 */
public class SplashController extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.splash_layout);
        Event event = ActiveEventHelper.getActiveEvent(this);
        // An event handed in the intent opens even if it is not downloaded. Otherwise only a
        // downloaded active event opens the guide.
        if (event != null && (getIntent().hasExtra(ActiveEventHelper.EXTRA_ACTIVE_EVENT) || event.isDownloaded())) {
            startActivity(new Intent(this, EventGuideController.class)
                    .putExtra(ActiveEventHelper.EXTRA_ACTIVE_EVENT, event)
                    .putExtra("eventOid", event.getOid()));
        } else {
            startActivity(new Intent(this, EventDirectoryController.class));
        }
        // Finishing here means back from the next screen does not return to the splash.
        finish();
    }
}
