package com.pelnenix.bearing.client.eventdirectory.controller;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.account.AuthenticationHelper;
import com.pelnenix.bearing.client.eventguide.controller.IScreenLockable;
import com.pelnenix.bearing.client.eventguide.controller.ScreenLocker;
import com.pelnenix.bearing.client.eventguide.dialog.AlertDialogFragment;
import com.pelnenix.bearing.client.global.controller.BaseGameActivity;
import com.pelnenix.bearing.client.global.controller.SplashController;
import com.pelnenix.bearing.client.global.helper.PreferencesHelper;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.util.db.EventDatabaseMigrationUtility;
import com.pelnenix.util.AndroidUtility;

/**
 * Handles everything that needs to happen each time an event is selected in the Event Directory. This does not include the initial download.
 * The event database migration is run on a background thread before the event is opened.
 */
public class EventOpeningActivity extends BaseGameActivity implements IScreenLockable {
    /**
     * Non-null once started; onResume checks it so that a resume after a pause does not start a
     * second migration.
     */
    AsyncTask migrationTask;

    Event event;
    String eventOid;
    String eventName;
    /**
     * Set during pause and cleared on resume, so work finishing in the background can tell whether
     * the activity is in the foreground.
     */
    boolean onPauseCalled;

    /**
    * Generates an intent to launch this activity. This activity will perform any necessary work before actually opening an event.
    * @param context     A context to build the intent from.
    * @param eventOid    The event OID.
    * @param eventName   The event name shown while opening.
    * @return            The event opening intent to launch this activity.
    */
    public static Intent buildEventOpeningIntent(Context context, String eventOid, String eventName) {
        Intent intent = new Intent(context, EventOpeningActivity.class);
        intent.putExtra("eventOid", eventOid);
        intent.putExtra("eventName", eventName);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        updateLockState();
        setContentView(R.layout.event_opening_layout);

        eventOid = getIntent().getStringExtra("eventOid");
        eventName = getIntent().getStringExtra("eventName");
        ((TextView) findViewById(R.id.downloading_progress_hint)).setText(getString(R.string.event_loading_opening_help_text, eventName));
        showSpinner();
    }

    private void showSpinner() {
        if (!ApplicationDelegate.isCustomApp()) {
            findViewById(R.id.progress_spinner).setVisibility(View.GONE);
            findViewById(R.id.attendee_hub_progress_spinner).setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // hide the keyboard while the event is being opened
        AndroidUtility.dismissKeyboard(this);

        onPauseCalled = false;
        // only start the migration task once
        if (migrationTask == null) {
            executeEventMigrationTask();
        }
    }

    /**
     * Runs the event migration task on a background thread.
     */
    public void executeEventMigrationTask() {
        // The task keeps a reference to this activity and reports back through
        // openEventWithMigrationResult.
        this.migrationTask = new EventMigrationTask(this).execute();
    }

    @Override
    protected void onPause() {
        super.onPause();
        this.onPauseCalled = true;
    }

    /**
     * A protected callback to be invoked once the database migration process has finished, indicating whether or not the migration was successful.
     * @param thisMigrationStatus The result of the migration.
     */
    protected void openEventWithMigrationResult(EventDatabaseMigrationUtility.MigrationStatus thisMigrationStatus) {
        // Each status has its own result: success opens the event, and both errors show a dialog
        // whose OK backs out. Any other status does nothing and leaves the spinner showing.
        switch (thisMigrationStatus) {
        case SUCCESS:
            launchEvent();
            break;
        case OUT_OF_SPACE_ERROR:
            showOutOfSpaceError();
            break;
        case GENERAL_ERROR:
            showGeneralMigrationError();
            break;
        default:
            break;
        }
    }

    private void launchEvent() {
        // We need to prime the event settings to get the selected event loaded the first time.
        Event.setSelectedEvent(event);
        PreferencesHelper.setCurrentBannerIndexForEvent(eventOid, 0);

        Intent intent = new Intent(this, SplashController.class);
        intent.putExtra("com.pelnenix.activeEvent", event);

        // The activity finishes after launching the splash screen, so back from the event does not
        // return to this loading screen.
        startActivity(intent);
        AuthenticationHelper.checkUserInactivity(this);
        finish();
    }

    private void showOutOfSpaceError() {
        AlertDialogFragment.buildAndShowDialog(
                R.string.event_download_failed_to_open_event_dialog_title,
                R.string.event_database_migration_out_of_space_error_message,
                R.string.universal_ok,
                this,
                new AlertDialogFragment.DialogOnClickListener() {
                    @Override
                    public void doPositiveClick(AlertDialogFragment dialogFragment) {
                        onBackPressed();
                    }
                });
    }

    private void showGeneralMigrationError() {
        AlertDialogFragment.buildAndShowDialog(
                R.string.event_download_failed_to_open_event_dialog_title,
                R.string.directory_event_open_failed_message,
                R.string.universal_ok,
                this,
                new AlertDialogFragment.DialogOnClickListener() {
                    @Override
                    public void doPositiveClick(AlertDialogFragment dialogFragment) {
                        onBackPressed();
                    }
                });
    }

    public void updateLockState() {
        ScreenLocker.updateLockState(this);
    }
}
