/*
 * Builds a confirm dialog for one event passed in through the fragment arguments under "event".
 * The positive button removes the event by its oid and then tells the deleted listener. The
 * dismissed listener hears of every close, whether after a delete, a cancel or a tap outside.
 * Callers create the dialog through newInstance and set both listeners afterwards, since those are
 * held in plain fields rather than in the arguments.
 */
package com.pelnenix.bearing.client.eventdirectory.controller;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.eventdirectory.event.download.EventRemovalTask;
import com.pelnenix.bearing.client.model.LightWeightEvent;

/**
 * Asks whether to remove a downloaded event from the device, and removes it on confirmation.
 */
public class EventDeletionConfirmDialog extends DialogFragment {
    public static final String TAG = EventDeletionConfirmDialog.class.getSimpleName();

    public interface OnDeletedListener {
        void onEventDeleted(LightWeightEvent event);
    }

    public interface OnDismissedListener {
        void onDialogDismissed();
    }

    private OnDeletedListener onDeletedListener;
    private OnDismissedListener onDismissedListener;

    /**
     * The event travels as a Parcelable argument so onCreateDialog can read it back under the same
     * "event" key.
     */
    public static EventDeletionConfirmDialog newInstance(LightWeightEvent event) {
        EventDeletionConfirmDialog dialog = new EventDeletionConfirmDialog();
        Bundle args = new Bundle();
        args.putParcelable("event", event);
        dialog.setArguments(args);
        return dialog;
    }

    public void setOnDeletedListener(OnDeletedListener onDeletedListener) {
        this.onDeletedListener = onDeletedListener;
    }

    public void setOnDismissedListener(OnDismissedListener onDismissedListener) {
        this.onDismissedListener = onDismissedListener;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final LightWeightEvent event = getArguments().getParcelable("event");
        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.directory_delete_event_title)
                .setMessage(getString(R.string.directory_delete_event_message, event.getName()))
                .setPositiveButton(R.string.universal_delete, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Removal is requested before the listener is told, so a listener that
                        // drops the row from a list does so only after removal has started.
                        new EventRemovalTask(event.getOid()).removeEvent();
                        if (onDeletedListener != null) {
                            onDeletedListener.onEventDeleted(event);
                        }
                    }
                })
                .setNegativeButton(R.string.universal_cancel, null)
                .create();
    }

    /**
     * Runs for both buttons as well as for back or an outside tap, so the dismissed listener also
     * fires after a delete.
     */
    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        if (onDismissedListener != null) {
            onDismissedListener.onDialogDismissed();
        }
    }
}
