package com.pelnenix.bearing.client.eventdirectory.controller;

import android.Manifest;
import android.accounts.NetworkErrorException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.ColorStateList;
import android.graphics.PorterDuff;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.support.annotation.NonNull;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.analytics.AnalyticsEngine;
import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.account.AuthenticationHelper;
import com.pelnenix.bearing.client.eventdirectory.event.download.DownloadReceiver;
import com.pelnenix.bearing.client.eventdirectory.event.download.EventDownloadRequest;
import com.pelnenix.bearing.client.eventdirectory.event.download.EventDownloadService;
import com.pelnenix.bearing.client.eventdirectory.view.DownloadProgressBar;
import com.pelnenix.bearing.client.eventguide.controller.IScreenLockable;
import com.pelnenix.bearing.client.eventguide.controller.ScreenLocker;
import com.pelnenix.bearing.client.eventguide.dialog.AlertDialogFragment;
import com.pelnenix.bearing.client.global.controller.BaseGameActivity;
import com.pelnenix.bearing.client.global.controller.SplashController;
import com.pelnenix.bearing.client.global.helper.PreferencesHelper;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.model.LightWeightEvent;
import com.pelnenix.bearing.client.util.db.AppContentProvider;
import com.pelnenix.bearing.client.util.permissions.ManagedPermissionActivity;
import com.pelnenix.bearing.client.util.permissions.PermissionDelegate;
import com.pelnenix.bearing.client.util.permissions.PermissionManager;
import com.pelnenix.bearing.net.NetworkAvailabilityCheck;
import com.pelnenix.util.AndroidUtility;
import com.pelnenix.util.CCLogger;
import com.pelnenix.util.analytics.TrackedActionType;
import com.pelnenix.util.analytics.TrackedParameterContext;
import com.pelnenix.util.analytics.TrackedParameterValue;
import com.pelnenix.view.util.ProgressUtil;

import java.util.concurrent.CountDownLatch;

import org.json.JSONObject;

/**
 * The activity tracking the downloading of a new event. Broadcasts are registered
 * to listen for messages from EventDownloadService and display the progress
 * accordingly.
 */
public class EventDownloadingActivity extends BaseGameActivity implements DownloadReceiver.DownloadReceiverDelegate, IScreenLockable, ManagedPermissionActivity {
    final static String TAG = EventDownloadingActivity.class.getSimpleName();

    /** Used to interact with the EventDownloadService. */
    Messenger eventDownloadService;

    /** Used to track if we are bound or unbound. */
    boolean eventDownloadServiceBound;

    /**
     * Released once the service connection is established; a background task blocks on the latch
     * of its own bind cycle before messaging the service. Each unbind releases it and puts a fresh
     * latch in its place, so every bind cycle starts closed.
     */
    CountDownLatch countDownLatch = new CountDownLatch(1);

    /** The OID of the event to download. */
    String eventOid;

    /** The URL of the directory containing the event info. This is optional. */
    String directoryInfoUrl;

    /** A light weight version of the event, containing only the necessary information for display */
    private LightWeightEvent lightWeightEvent;

    /** Broadcast receiver for progress updates coming from the EventDownloadService. */
    private DownloadReceiver broadcastReceiver;

    private PermissionManager permissionManager;

    private TrackedParameterContext metricContext;

    /**
     * Generates an intent to launch this activity. This activity will start the event download service
     * with the given information.
     * @param context A context to build the intent from.
     * @param eventOid The event OID.
     * @param directoryInfoUrl The directory bootstrap URL. This can be null.
     * @return The event downloading intent to launch this activity.
     */
    public static Intent buildEventDownloadingIntent(Context context, String eventOid, String directoryInfoUrl, LightWeightEvent lightWeightEvent, TrackedParameterContext metricContext) {
        Intent intent = new Intent(context, EventDownloadingActivity.class);
        intent.putExtra("eventOid", eventOid);
        intent.putExtra("directoryInfoUrl", directoryInfoUrl);
        intent.putExtra("lightWeightEvent", lightWeightEvent);
        intent.putExtra("metricContext", metricContext);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        updateLockState();
        setContentView(R.layout.event_downloading_layout);
        permissionManager = new PermissionManager(this);

        eventOid = getIntent().getStringExtra("eventOid");
        directoryInfoUrl = getIntent().getStringExtra("directoryInfoUrl");
        lightWeightEvent = getIntent().getParcelableExtra("lightWeightEvent");
        // Null when the caller passed no context; it is handed unchanged to the analytics call on
        // cancel.
        metricContext = (TrackedParameterContext) getIntent().getSerializableExtra("metricContext");
        ((DownloadProgressBar)findViewById(R.id.downloading_progress_bar)).setOid(eventOid);

        updateEventName();

        //Set the cancellation button to cancel the download if it is pressed.
        findViewById(R.id.cancel_download).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        showSpinner();
    }

    private void showSpinner() {
        if (!ApplicationDelegate.isCustomApp()) {
            findViewById(R.id.progress_spinner).setVisibility(View.GONE);
            findViewById(R.id.attendee_hub_progress_spinner).setVisibility(View.VISIBLE);
        }
    }

    private void updateEventName() {
        TextView helpText = (TextView)findViewById(R.id.downloading_progress_hint);
        String eventName = null;
        if (lightWeightEvent != null) {
            eventName = lightWeightEvent.getName();
        }
        // An empty or missing event name leaves the hint blank instead of formatting the string
        // with null.
        String helpTextValue = !TextUtils.isEmpty(eventName)
                ? getString(R.string.event_loading_downloading_help_text, eventName) : "";
        helpText.setText(helpTextValue);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Apply the styling after super.onResume()
        ProgressBar progressBar = (ProgressBar) findViewById(R.id.downloading_progress_bar);
        stylingProgressBar(progressBar);
    }

    private void stylingProgressBar(ProgressBar progressBar) {
        if (progressBar == null) {
            return;
        }
        ProgressUtil.themeIndeterminateProgressBarWithAppTheme(progressBar);
        // The tints are applied every time onResume runs, after super.onResume(), as the earlier
        // comment requires.
        progressBar.setProgressBackgroundTintList(ColorStateList.valueOf(getResources().getColor(R.color.cc_light_grey)));
        progressBar.setProgressBackgroundTintMode(PorterDuff.Mode.SRC_IN);
        progressBar.setProgressTintList(ColorStateList.valueOf(getResources().getColor(R.color.app_button_color)));
        progressBar.setProgressTintMode(PorterDuff.Mode.SRC_IN);
    }

    public void updateLockState() {
        ScreenLocker.updateLockState(this);
    }

    @Override
    protected void onStart() {
        super.onStart();

        // hide the keyboard during the event download
        AndroidUtility.dismissKeyboard(this);

        //Bind to the event download service so we can send it messages
        bindEventDownloadService();

        //Register a new broadcast receiver to listen for updates from the event download service.
        registerEventDownloadBroadcastReceiver();

        //Request the storage permission; once granted, the event prepare process is kicked off
        //in the event download service.
        getPermission();

        //If our device is not online, show an error dialog.
        if (!NetworkAvailabilityCheck.isOnline()) showDeviceOfflineDialog();
    }

    @Override
    protected void onStop() {
        super.onStop();

        //Unbind from the event download service.
        unbindEventDownloadService();

        //Unregister the receiver from the event download service updates.
        unregisterEventDownloadBroadcastReceiver();
    }

    //
    // State management
    //

    /** Binds the activity to the event download service. */
    private void bindEventDownloadService() {
        eventDownloadServiceBound = bindService(new Intent(this, EventDownloadService.class), serviceConnection, Context.BIND_AUTO_CREATE);
    }

    /** Unbinds the activity from the event download service. */
    private void unbindEventDownloadService() {
        // The flag follows bindService, so a binding is undone even when its connection has not
        // arrived yet or the service has disconnected.
        if (eventDownloadServiceBound == true) {
            eventDownloadServiceBound = false;

            // A task still waiting for this binding is released and finds no messenger, so it sends
            // nothing; a new closed latch makes the next request wait for the next bind.
            eventDownloadService = null;
            countDownLatch.countDown();
            countDownLatch = new CountDownLatch(1);

            unbindService(serviceConnection);
        }
    }

    /**
     * Sets up the connection between the activity and the event download
     * service. Upon a successful bind, the latch is released so that waiting
     * work can message the service.
     */
    ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            //Save the binding
            eventDownloadService = new Messenger(service);
            // countDown runs on whichever latch is current, so a latch created during unbind is
            // released by the next connection.
            eventDownloadServiceBound = true;

            // Release the latch
            countDownLatch.countDown();
         }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            //Clear the messenger; the binding stays until unbindService.
            eventDownloadService = null;
        }
    };

    //
    // Permission handling
    //


    @Override
    public PermissionManager getPermissionManager() {
        return permissionManager;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        permissionManager.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    //
    // Broadcast reception interface
    //

    private void showDeviceOfflineDialog() {
        AlertDialogFragment.DialogOnClickListener dialogOnClickListener = new AlertDialogFragment.DialogOnClickListener() {
            @Override
            public void doPositiveClick(AlertDialogFragment dialogFragment) {
                onBackPressed();
            }
        };

        //Check if there's an alert dialog fragment we're already displaying.  If there is, just use that.
        AlertDialogFragment alertDialogFragment = (AlertDialogFragment) getSupportFragmentManager().findFragmentByTag("dialogTagDeviceOffline");

        //If we already have a displaying dialog, reset the listener.  Otherwise, set it and show it.
        if (alertDialogFragment != null) {
            alertDialogFragment.setDelegate(dialogOnClickListener);
        }
        else {
            alertDialogFragment = AlertDialogFragment.newInstance();

            alertDialogFragment.setArguments(getString(R.string.directory_offline_download_event_modal_header),
                    getString(R.string.directory_offline_download_event_modal_message),
                    getString(R.string.universal_ok));

            alertDialogFragment.setDelegate(dialogOnClickListener);
            // Not cancelable, so the only way out is the OK button, which backs out and cancels
            // the download.
            alertDialogFragment.setCancelable(false);

            alertDialogFragment.show(getSupportFragmentManager(), "dialogTagDeviceOffline");
        }
    }

    private void getPermission() {
        PermissionDelegate permissionDelegate = new PermissionDelegate(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) {
            @Override
            public void onPermissionGranted() {
                // The receiver is registered again here, and the register method first drops any
                // earlier receiver, so only one stays active.
                registerEventDownloadBroadcastReceiver();
                final CountDownLatch latch = countDownLatch;
                // The request is posted 300 ms later on a background thread because it waits on
                // the latch, and awaiting the bind on the main thread would block the very
                // callback that releases it.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        new AsyncTask<String, Void, Void>() {
                            @Override
                            protected Void doInBackground(String... eventOids) {
                                try {
                                    // Wait until the download service is bound
                                    latch.await();
                                } catch (InterruptedException e) {
                                    // An interrupted wait drops the request silently; nothing is
                                    // sent to the service.
                                    return null;
                                }
                                // The send is still skipped if the messenger was cleared by a
                                // disconnect or an unbind.
                                sendMessageToEventDownloadService(eventOids[0], directoryInfoUrl);
                                return null;
                            }
                        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, eventOid);
                    }
                }, 300);

            }

            @Override
            public void onPermissionDenied() {
                super.onPermissionDenied();
                EventDownloadingActivity.this.finish();
            }
        };

        // The request code 34 identifies this request when results come back through the
        // permission manager.
        getPermissionManager().requestPermission(
                34,
                Manifest.permission.WRITE_EXTERNAL_STORAGE,
                permissionDelegate,
                String.format(getString(R.string.event_download_permission_request_message), getString(R.string.app_display_name))
        );
    }


    final void registerEventDownloadBroadcastReceiver() {
        // Unregistering first keeps repeated calls from onStart and the permission callback from
        // leaking a receiver or delivering each broadcast twice.
        unregisterEventDownloadBroadcastReceiver();

        this.broadcastReceiver = new DownloadReceiver(this, "event");
        LocalBroadcastManager.getInstance(this).registerReceiver(this.broadcastReceiver, broadcastReceiver.getIntentFilter());
    }

    /** @see com.pelnenix.bearing.client.eventdirectory.event.download.DownloadReceiver.DownloadReceiverDelegate#onDownloadStart(org.json.JSONObject) */
    public void onDownloadStart(JSONObject eventJson) {
        Event event = Event.fromJSON(eventJson);
        if (event != null) {
            // A payload that cannot be parsed keeps the event passed in the intent; the name is
            // refreshed either way.
            lightWeightEvent = LightWeightEvent.fromEvent(event);
        }
        updateEventName();
    }

    /**
     * @see com.pelnenix.bearing.client.eventdirectory.event.download.DownloadReceiver.DownloadReceiverDelegate#onDownloadComplete(org.json.JSONObject)
     */
    public void onDownloadComplete(JSONObject eventJson) {
        // Tells observers of the events content URI that the list has changed, so views showing it
        // reload.
        getContentResolver().notifyChange(AppContentProvider.getEventsUri(), null);

        // The event is used below with no null check, so an unparsable completion payload fails at
        // getOid.
        Event event = Event.fromJSON(eventJson);

        // We need to prime the event settings to get the selected event loaded the first time.
        Event.setSelectedEvent(event);
        // Resets the banner rotation for this event so the guide opens on the first banner.
        PreferencesHelper.setCurrentBannerIndexForEvent(event.getOid(), 0);

        Intent intent = new Intent(this, SplashController.class);
        intent.putExtra("com.pelnenix.activeEvent", event);

        // Unregistered before leaving so that no further broadcasts reach this activity while it
        // finishes.
        unregisterEventDownloadBroadcastReceiver();
        startActivity(intent);
        AuthenticationHelper.checkUserInactivity(this);
        finish();
    }

    /** @see com.pelnenix.bearing.client.eventdirectory.event.download.DownloadReceiver.DownloadReceiverDelegate#onDownloadError(java.lang.Exception) */
    public void onDownloadError(Exception exception) {

        // If the error reason is related to Network issues then show the Offline
        // modal.
        if (exception instanceof NetworkErrorException) {
            showDeviceOfflineDialog();
        } else {
            // The application context is used because the toast may still be showing after this
            // activity is gone.
            Toast.makeText(ApplicationDelegate.getContext(), R.string.directory_event_download_failed_toast, Toast.LENGTH_SHORT).show();
        }
    }

    /** @see com.pelnenix.bearing.client.eventdirectory.event.download.DownloadReceiver.DownloadReceiverDelegate#onDownloadUpdate(org.json.JSONObject, int)   */
    public void onDownloadUpdate(JSONObject eventJson, int totalDownloaded) {
        // Download progress is not shown here.
    }

    private void unregisterEventDownloadBroadcastReceiver() {
        if ( this.broadcastReceiver != null ) {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(this.broadcastReceiver);
            this.broadcastReceiver = null;
        }
    }

    //
    // Message interface
    //

    /** Informs local listeners that an event has failed to prepare. */
    final void sendEventPrepareFailedBroadcast(String eventOid) {
        Intent intent = new Intent("com.pelnenix.event.DownloadError");
        intent.putExtra("EventDownloadService.Extra.EventOid", eventOid);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    //
    // Message sending interface
    //

    /**
     * Sends a message with a request containing the event OID we want to prepare
     * to the event download service.
     */
    protected void sendMessageToEventDownloadService(String eventOid, String directoryInfoUrl) {
        if (eventDownloadService != null) {
            EventDownloadRequest event = new EventDownloadRequest.Builder()
                    .taskType(3)
                    .isUserInitiated(true)
                    .directoryInfoUrl(directoryInfoUrl)
                    .eventOid(eventOid)
                    .build();

            // The what code 3 matches the task type set on the request; the service tells messages
            // apart by this value.
            Message msg = Message.obtain(null, 3, event);

            try {
                eventDownloadService.send(msg);
            } catch (RemoteException e) {
                // A failed send is reported as the same local download error broadcast that other
                // listeners receive.
                sendEventPrepareFailedBroadcast(eventOid);
            }
        }
    }

    @Override
    public void onBackPressed() {
        cancelDownload();
        super.onBackPressed();
    }

    private void cancelDownload(){
        if (lightWeightEvent == null) {
            CCLogger.warn(TAG, "Cancelling download without LightWeightEvent present");
        }
        // The cancel is logged even when the light weight event is null; the warning above records
        // that case.
        AnalyticsEngine.logEventDirectoryMetrics(this.metricContext,
                TrackedActionType.EVENT_DIRECTORY_ACTION,
                lightWeightEvent,
                TrackedParameterValue.EVENT_ACTION_CANCEL);

        if (eventDownloadService != null) {
            // message the download service, and let it know we've cancelled
            Message msg = Message.obtain(null, 7, eventOid);
            try {
                eventDownloadService.send(msg);
            } catch (RemoteException | NullPointerException e) {}
        }
    }

    @Override
    public void finish() {
        // Also covers finish from the permission denied path and completion, where onStop may not
        // yet have removed the receiver.
        unregisterEventDownloadBroadcastReceiver();
        super.finish();
    }
}
