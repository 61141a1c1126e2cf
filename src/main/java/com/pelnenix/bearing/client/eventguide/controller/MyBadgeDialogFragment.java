/*
 * Shows a dialog titled with the current user's display name; its message is the my_badge_code
 * string filled with the user's ident, and its only button, OK, just closes the dialog.
 */
package com.pelnenix.bearing.client.eventguide.controller;

import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.model.User;

/**
 * The signed-in user's badge, whose code exhibitors scan to gather the user as a lead.
 */
public class MyBadgeDialogFragment extends DialogFragment {

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The user is read each time the dialog is created, so a recreated dialog shows the
        // current user.
        User user = User.getInstance();
        return new AlertDialog.Builder(getActivity())
                .setTitle(user.displayName())
                .setMessage(getString(R.string.my_badge_code, user.getIdent()))
                .setPositiveButton(R.string.universal_ok, null)
                .create();
    }
}
