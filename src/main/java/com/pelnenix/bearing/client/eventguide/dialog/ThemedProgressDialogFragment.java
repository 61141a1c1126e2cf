/*
 * Puts an indeterminate ProgressBar, tinted from a colour resource, in an AlertDialog that cannot
 * be cancelled, so it stays until the code that showed it dismisses it.
 */
package com.pelnenix.bearing.client.eventguide.dialog;

import android.app.Dialog;
import android.content.res.ColorStateList;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.widget.ProgressBar;

import com.pelnenix.bearing.R;

/**
 * A spinner shown while a request runs, in the app's or the event's colour.
 */
public class ThemedProgressDialogFragment extends DialogFragment {

    public enum Type {
        APP_LEVEL,
        EVENT_LEVEL
    }

    /**
     * A plain field, not an argument, so after recreation the type reverts to EVENT_LEVEL.
     */
    private Type type = Type.EVENT_LEVEL;

    public void setType(Type type) {
        this.type = type;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        ProgressBar progressBar = new ProgressBar(getActivity());
        progressBar.setIndeterminate(true);
        int color = type == Type.APP_LEVEL ? R.color.app_button_color : R.color.event_theme_color;
        progressBar.setIndeterminateTintList(ColorStateList.valueOf(getResources().getColor(color)));
        // Back presses and outside taps cannot dismiss the spinner.
        setCancelable(false);
        return new AlertDialog.Builder(getActivity()).setView(progressBar).create();
    }
}
