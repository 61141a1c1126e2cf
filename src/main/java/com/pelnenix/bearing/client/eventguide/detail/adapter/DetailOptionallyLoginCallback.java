package com.pelnenix.bearing.client.eventguide.detail.adapter;

import com.pelnenix.bearing.client.eventguide.dialog.AlertDialogFragment;

/**
 * A detail page told that the user chose to go on without signing in; the dialog's arguments hold
 * its "optionalLoginDialogType".
 */
public interface DetailOptionallyLoginCallback {
    void onOptionalLoginIgnored(AlertDialogFragment dialog);
}
