/*
 * A dialog whose positive button asks the system to turn Bluetooth on and starts beacon monitoring
 * for the active event; the negative button only closes it.
 */
package com.pelnenix.bearing.beacons;

import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.eventguide.helper.ActiveEventHelper;

/**
 * Asks to turn Bluetooth on for the event's beacons, then starts monitoring them.
 */
public class EnableBluetoothDialog extends DialogFragment {

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.bluetooth_prompt_title)
                .setMessage(R.string.bluetooth_prompt_message)
                .setPositiveButton(R.string.bluetooth_prompt_enable, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // startActivity does not wait for the user's answer, so the service is
                        // started straight away whether Bluetooth ends up on or not; the service
                        // only logs the reason string.
                        startActivity(new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE));
                        BeaconMonitoringService.startService(getActivity(), "bluetooth enabled", ActiveEventHelper.getActiveEvent(getActivity()));
                    }
                })
                .setNegativeButton(R.string.access_not_now, null)
                .create();
    }
}
