package com.pelnenix.bearing.client.eventguide.dialog;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.AlertDialog;

/**
 * A dialog with a title, a message and an OK button whose click goes to a delegate, and maybe a
 * second button with its own. The texts live in the arguments, so the dialog survives recreation;
 * the delegates must be set again.
 */
public class AlertDialogFragment extends DialogFragment {

    /**
     * Used for both buttons; the second button's delegate is also reached through doPositiveClick.
     */
    public interface DialogOnClickListener {
        void doPositiveClick(AlertDialogFragment dialogFragment);
    }

    private DialogOnClickListener delegate;
    private DialogOnClickListener negativeDelegate;

    /**
     * Starts with an empty bundle, so setNegativeButton can write into the arguments even before
     * setArguments(String, String, String) runs.
     */
    public static AlertDialogFragment newInstance() {
        AlertDialogFragment fragment = new AlertDialogFragment();
        fragment.setArguments(new Bundle());
        return fragment;
    }

    /**
     * Shows a dialog, with the given string resources, that calls the listener on OK.
     */
    public static AlertDialogFragment buildAndShowDialog(int titleId, int messageId, int buttonId, FragmentActivity activity, DialogOnClickListener listener) {
        AlertDialogFragment fragment = newInstance();
        // The texts are resolved here and stored as plain strings, so they are still there when
        // the dialog is rebuilt after recreation.
        fragment.setArguments(activity.getString(titleId), activity.getString(messageId), activity.getString(buttonId));
        fragment.setDelegate(listener);
        fragment.show(activity.getSupportFragmentManager(), "alertDialogFragment");
        return fragment;
    }

    public void setArguments(String title, String message, String positiveButton) {
        // Reuses the existing bundle, so a negative button added earlier is kept.
        Bundle arguments = getArguments() != null ? getArguments() : new Bundle();
        arguments.putString("title", title);
        arguments.putString("message", message);
        arguments.putString("positiveButton", positiveButton);
        setArguments(arguments);
    }

    public void setDelegate(DialogOnClickListener delegate) {
        this.delegate = delegate;
    }

    /**
     * Adds a second button, whose click goes to its own delegate.
     */
    public void setNegativeButton(String negativeButton, DialogOnClickListener negativeDelegate) {
        // Needs arguments already set, as newInstance does.
        getArguments().putString("negativeButton", negativeButton);
        this.negativeDelegate = negativeDelegate;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle arguments = getArguments();
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        // The second button is added only when its text was given.
        if (arguments.getString("negativeButton") != null) {
            builder.setNegativeButton(arguments.getString("negativeButton"), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // The delegate is not kept across recreation, so it may be null; the click
                    // then only closes the dialog.
                    if (negativeDelegate != null) {
                        negativeDelegate.doPositiveClick(AlertDialogFragment.this);
                    }
                }
            });
        }
        return builder
                .setTitle(arguments.getString("title"))
                .setMessage(arguments.getString("message"))
                .setPositiveButton(arguments.getString("positiveButton"), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Same rule as the second button: with no delegate set again after
                        // recreation, OK only closes the dialog.
                        if (delegate != null) {
                            delegate.doPositiveClick(AlertDialogFragment.this);
                        }
                    }
                })
                .create();
    }
}
