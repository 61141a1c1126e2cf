/*
 * Builds a titled list dialog from a title and a string-array resource id, stored as ints in the
 * arguments so onCreateDialog can rebuild it after recreation. A tap passes the row's zero-based
 * index to the delegate, which lives only in a field and must be set again by the host.
 */
package com.pelnenix.bearing.client.eventguide.dialog;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AlertDialog;

/**
 * A titled list of choices from a string array; a tap goes to the delegate. It shows itself under
 * the tag "alertDialog", by which a recreated host finds it to set its delegate again.
 */
public class ListDialogFragment extends DialogFragment {

    public enum ChoiceMode {
        NONE
    }

    public interface ListDialogOnClickListenerDelegate {
        void doSingleChoiceClick(ListDialogFragment listDialogFragment, int which);
    }

    /**
     * Not kept in the arguments, so it is null after recreation until setDialogOnClickDelegate is
     * called, and taps are ignored until then.
     */
    private ListDialogOnClickListenerDelegate delegate;

    /**
     * Only the two resource ids are stored; nothing is shown until show is called.
     */
    public static ListDialogFragment buildDialog(int titleId, int itemsArrayId, ChoiceMode choiceMode) {
        ListDialogFragment fragment = new ListDialogFragment();
        Bundle arguments = new Bundle();
        arguments.putInt("title", titleId);
        arguments.putInt("items", itemsArrayId);
        fragment.setArguments(arguments);
        return fragment;
    }

    public void setDialogOnClickDelegate(ListDialogOnClickListenerDelegate delegate) {
        this.delegate = delegate;
    }

    public void show(FragmentManager manager) {
        show(manager, "alertDialog");
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(getActivity())
                .setTitle(getArguments().getInt("title"))
                .setItems(getArguments().getInt("items"), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // With no delegate the tap is dropped, though the list still closes.
                        if (delegate != null) {
                            delegate.doSingleChoiceClick(ListDialogFragment.this, which);
                        }
                    }
                })
                .create();
    }
}
