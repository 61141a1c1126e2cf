/*
 * A sign-in prompt built from the login_prompt binding. The event thumbnail is loaded into its
 * image with a placeholder, the event name becomes the title, and the positive button opens the
 * login page. However the dialog closes, an EventGuideController host is called back so it can
 * send the player actions it held.
 */
package com.pelnenix.bearing.client.account;

import android.app.Dialog;
import android.content.DialogInterface;
import android.databinding.DataBindingUtil;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.eventguide.controller.EventGuideController;
import com.pelnenix.bearing.client.util.ImageLoader;
import com.pelnenix.bearing.databinding.LoginPromptBinding;

/**
 * Invites the user, on first opening an event that sets up attendee profiles, to sign in (args
 * "event_thumb_url" and "name"). The guide holds back player actions while it shows, and sends
 * them once it is gone.
 */
public class LoginPromptFragment extends DialogFragment {
    public static final String TAG = LoginPromptFragment.class.getSimpleName();

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Inflated with no parent because the AlertDialog takes the root view through setView.
        LoginPromptBinding binding = DataBindingUtil.inflate(getActivity().getLayoutInflater(), R.layout.login_prompt, null, false);
        ImageLoader.Options options = new ImageLoader.Options();
        options.placeHolderId = R.drawable.event_placeholder;
        // The arguments bundle must be set before the dialog is shown, since both the thumbnail
        // URL and the title are read from it.
        ImageLoader.loadImage(binding.loginPromptImage, getArguments().getString("event_thumb_url"), options);
        return new AlertDialog.Builder(getActivity())
                .setTitle(getArguments().getString("name"))
                .setMessage(R.string.login_prompt_message)
                .setView(binding.getRoot())
                .setPositiveButton(R.string.login_title, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        AuthenticationHelper.redirectToLoginPage(getActivity(), false, false);
                    }
                })
                .setNegativeButton(R.string.access_not_now, null)
                .create();
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // onDismiss runs after either button and after a back press or outside tap, so the held
        // actions are released however the prompt closes; hosts of any other type get no call.
        super.onDismiss(dialog);
        if (getActivity() instanceof EventGuideController) {
            ((EventGuideController) getActivity()).dispatchDeferredPlayerActions();
        }
    }
}
