/*
 * Builds and immediately shows AlertDialogs from string resource ids, each with one button that
 * only dismisses it, and returns the shown dialog.
 */
package com.pelnenix.bearing.client.eventguide.dialog;

import android.content.Context;
import android.support.v7.app.AlertDialog;

import com.pelnenix.bearing.R;

/**
 * One-button notices.
 */
public class SimpleAlertDialogBuilder {

    public static AlertDialog showCheckConnectivityDialog(Context context) {
        return showSingleButtonDialog(context, R.string.universal_connection_failure, R.string.universal_check_connectivity, R.string.universal_ok);
    }

    public static AlertDialog showSingleButtonDialog(Context context, int titleId, int messageId, int buttonId) {
        // A null listener leaves the positive button to close the dialog and do nothing else.
        return new AlertDialog.Builder(context)
                .setTitle(titleId)
                .setMessage(messageId)
                .setPositiveButton(buttonId, null)
                .show();
    }
}
