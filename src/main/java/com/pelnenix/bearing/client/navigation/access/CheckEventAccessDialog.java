/*
 * Builds a dialog that logs an event-directory analytics action and then tells the user that the
 * named event needs an access code. Its search button expands the host activity's search view. It
 * must be created through newInstance, because onCreateDialog reads the event and the tracking
 * context from the arguments that newInstance stores, and those arguments are kept when the system
 * recreates the fragment.
 */
package com.pelnenix.bearing.client.navigation.access;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.analytics.AnalyticsEngine;
import com.pelnenix.bearing.client.eventdirectory.view.SearchableView;
import com.pelnenix.bearing.client.model.LightWeightEvent;
import com.pelnenix.util.analytics.TrackedActionType;
import com.pelnenix.util.analytics.TrackedParameterContext;
import com.pelnenix.util.analytics.TrackedParameterMap;
import com.pelnenix.util.analytics.TrackedParameterType;

/**
 * Tells that a locked event needs its access code, which is searched for to open the event.
 */
public class CheckEventAccessDialog extends DialogFragment {

    /**
     * The values go in the arguments bundle rather than in fields, so they survive the system
     * recreating the fragment.
     */
    public static CheckEventAccessDialog newInstance(LightWeightEvent event, TrackedParameterContext context) {
        CheckEventAccessDialog dialog = new CheckEventAccessDialog();
        Bundle args = new Bundle();
        args.putParcelable("event", event);
        args.putSerializable("context", context);
        dialog.setArguments(args);
        return dialog;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Relies on the event stored by newInstance; a dialog created without arguments fails
        // here.
        LightWeightEvent event = getArguments().getParcelable("event");
        TrackedParameterMap parameters = new TrackedParameterMap();
        parameters.put(TrackedParameterType.ACTION_CONTEXT, getArguments().getSerializable("context"));
        parameters.put(TrackedParameterType.EVENT_OID, event.getOid());
        // Logged each time the dialog is built, so a recreated dialog logs the action again.
        AnalyticsEngine.logAction(TrackedActionType.EVENT_DIRECTORY_ACTION, parameters);
        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.directory_access_code_title)
                .setMessage(getString(R.string.directory_access_code_message, event.getName()))
                .setPositiveButton(R.string.directory_access_code_search, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Only a host activity that implements SearchableView has its search
                        // expanded; otherwise the button only closes the dialog.
                        if (getActivity() instanceof SearchableView) {
                            ((SearchableView) getActivity()).expandSearchView();
                        }
                    }
                })
                .setNegativeButton(R.string.universal_cancel, null)
                .create();
    }
}
