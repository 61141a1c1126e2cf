// A plain stand-in: beacons are a device that can't be had here. The service stands where beacon
// monitoring would run, and only records that it was started; it does no ranging.
package com.pelnenix.bearing.beacons;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.util.CCLogger;

/**
 * Monitors the beacons of an event that has them ("beacons_enabled" in its JSON), on a device with
 * Bluetooth.
 */
public class BeaconMonitoringService extends Service {
    private static final String TAG = BeaconMonitoringService.class.getSimpleName();

    /**
     * True only for a non-null event whose json object sets beacons_enabled, on a device with a
     * Bluetooth adapter; a missing json or key counts as false.
     */
    public static boolean enabledForEvent(Context context, Event event) {
        return event != null && event.getAsJSONObject("json") != null && event.getAsJSONObject("json").optBoolean("beacons_enabled")
                && BluetoothAdapter.getDefaultAdapter() != null;
    }

    public static void startService(Context context, String reason, Event event) {
        context.startService(new Intent(context, BeaconMonitoringService.class).putExtra("reason", reason).putExtra("event", event));
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // On a restart the system may pass a null intent, so the reason is read only from a
        // non-null one.
        CCLogger.log(TAG, "monitoring beacons: " + (intent != null ? intent.getStringExtra("reason") : null));
        // The system does not restart the service if its process is killed.
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // The service is only started and is never bound.
        return null;
    }
}
