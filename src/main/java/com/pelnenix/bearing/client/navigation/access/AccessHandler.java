package com.pelnenix.bearing.client.navigation.access;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.AlertDialog;
import android.widget.Toast;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.account.AuthenticationHelper;
import com.pelnenix.bearing.client.eventguide.dialog.AlertDialogFragment;
import com.pelnenix.bearing.client.eventguide.dialog.SimpleAlertDialogBuilder;
import com.pelnenix.bearing.client.global.service.CompassUriBuilder;
import com.pelnenix.bearing.client.global.service.HubError;
import com.pelnenix.bearing.client.model.AppSetting;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.model.LaunchItem;
import com.pelnenix.bearing.client.model.User;
import com.pelnenix.bearing.client.navigation.NavigationAccessController;
import com.pelnenix.bearing.client.navigation.NavigationAccessController.AuthenticationAction;
import com.pelnenix.bearing.net.httpclient.CompassHttpClient;
import com.pelnenix.bearing.net.httpclient.HttpClientResultCallback;
import com.pelnenix.bearing.net.httpclient.HttpHeaders;
import com.pelnenix.util.CCLogger;

/**
 * A screen's gate to the guide's content (tag "access_handler"): it opens a URL when
 * NavigationAccessController lets the user in, and otherwise asks them to sign in, register for
 * the event or get invited. The last URL asked for is kept, and opened once the user is back from
 * signing in.
 */
public class AccessHandler extends Fragment {
    public static final String TAG = "access_handler";

    private String lastUrl;
    private LaunchItem lastItem;
    /**
     * Set when the user is sent to sign in, so completeLastAction opens the last URL again on
     * return; reset by clear().
     */
    private boolean performLastAction;

    /**
     * Returns the action taken, or null when the fragment has no activity, in which case nothing
     * is shown.
     */
    public AuthenticationAction handleAccessToView(final String url, LaunchItem item) {
        final FragmentActivity activity = getActivity();
        if (activity == null) {
            return null;
        }
        AuthenticationAction action = new NavigationAccessController().getAuthenticationAction(url, activity, item);
        switch (action) {
            case PROCEED_TO_CONTENT:
                open(url);
                break;
            case MUST_LOGIN_TO_PROCEED:
            case SIGN_UP_TO_PROCEED:
                // Sets only the flag; the URL to open later must have been stored with
                // saveLastItem, or getPerformLastAction stays false.
                performLastAction = true;
                AuthenticationHelper.redirectToLoginPage(activity, action == AuthenticationAction.SIGN_UP_TO_PROCEED, false);
                break;
            case MUST_REGISTER_TO_PROCEED:
            case OPTIONALLY_REGISTER_TO_PROCEED:
                // The optional kind adds a button to go on without registering.
                showRegisterDialog(url, action == AuthenticationAction.OPTIONALLY_REGISTER_TO_PROCEED);
                break;
            case MUST_BE_INVITED_TO_PROCEED:
                showIWasInvitedOrRequestAccessDialog();
                break;
            case REMOVED_FROM_EVENT:
                SimpleAlertDialogBuilder.showSingleButtonDialog(activity, R.string.access_removed_title, R.string.access_removed_message, R.string.universal_ok);
                break;
        }
        return action;
    }

    /**
     * A URL that nothing opens is only logged, so the tap has no visible effect.
     */
    private void open(String url) {
        try {
            startActivity(new IntentBuilder().buildIntentFromUrl(getActivity(), url));
        } catch (NullIntentException e) {
            CCLogger.warn(TAG, "open", e.getMessage());
        }
    }

    /**
     * Registering puts the user on the event's attendee list (signing in first when needed); an
     * optional registration can be skipped.
     */
    private void showRegisterDialog(final String url, boolean optional) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
                .setTitle(R.string.access_register_title)
                .setMessage(R.string.access_register_message)
                .setPositiveButton(R.string.access_register, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // A signed-out user is sent to sign in first; the registration is not made
                        // now, and on return the last URL is asked for again.
                        if (!AuthenticationHelper.isAuthenticated()) {
                            performLastAction = true;
                            AuthenticationHelper.redirectToLoginPage(getActivity(), false, false);
                            return;
                        }
                        // Opens the URL once registration succeeds, only while the fragment is
                        // still attached; a failed request is only logged and opens nothing.
                        User.getInstance().associateEvent(Event.getSelectedEventOid(), new Callback() {
                            @Override
                            public void didFinishRequest(int statusCode, HttpHeaders returnHeaders, Object result) {
                                if (getActivity() != null) {
                                    open(url);
                                }
                            }
                        });
                    }
                });
        // Optional: "not now" opens the URL without registering. Otherwise cancel just closes the
        // dialog.
        if (optional) {
            builder.setNegativeButton(R.string.access_not_now, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    open(url);
                }
            });
        } else {
            builder.setNegativeButton(R.string.universal_cancel, null);
        }
        builder.show();
    }

    /**
     * Content for invited attendees: the user may sign in with the account they were invited
     * under, or ask the event for access.
     */
    public void showIWasInvitedOrRequestAccessDialog() {
        new AlertDialog.Builder(getActivity())
                .setTitle(R.string.access_invited_title)
                .setMessage(R.string.access_invited_message)
                .setPositiveButton(R.string.access_request, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The request names the selected event and carries the user's access
                        // token.
                        String url = new CompassUriBuilder(CompassUriBuilder.UrlType.V3_EVENT_REQUEST_ATTENDANCE)
                                .appendQueryParameter("event_oid", Event.getSelectedEventOid()).appendAccessToken().toString();
                        CompassHttpClient.getInstance().post(url, new Callback() {
                            @Override
                            public void didFinishRequest(int statusCode, HttpHeaders returnHeaders, Object result) {
                                // No toast when the fragment has left its activity by the time the
                                // reply comes; a failure is only logged.
                                if (getActivity() != null) {
                                    Toast.makeText(getActivity(), R.string.access_requested, Toast.LENGTH_SHORT).show();
                                }
                            }
                        });
                    }
                })
                .setNegativeButton(R.string.access_i_was_invited, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The user signs in with the invited account, and the last URL is asked
                        // for again on return.
                        performLastAction = true;
                        AuthenticationHelper.redirectToLoginPage(getActivity(), false, false);
                    }
                })
                .show();
    }

    /**
     * Asks the signed-out user to sign in so that what the setting names syncs; signed in, or
     * having chosen before to go on without (the setting on), they are not asked. Optional, the
     * dialog lets them go on without: that choice is kept and told to onIgnored. The arguments go
     * with the dialog.
     */
    public void redirectToLoginPage(boolean optional, final String settingKey, Bundle dialogArguments, final AlertDialogFragment.DialogOnClickListener onIgnored) {
        // The setting is the stored choice to go on without signing in; once it is on, this key
        // never asks again.
        if (AuthenticationHelper.isAuthenticated() || AppSetting.settingEnabledForKey(settingKey)) {
            return;
        }
        if (!optional) {
            AuthenticationHelper.redirectToLoginPage(getActivity(), false, false);
            return;
        }
        AlertDialogFragment dialog = AlertDialogFragment.newInstance();
        // The caller's arguments are added to the dialog's own bundle, not put in its place.
        if (dialogArguments != null) {
            dialog.getArguments().putAll(dialogArguments);
        }
        dialog.setArguments(getString(R.string.optional_login_title), getString(R.string.optional_login_message), getString(R.string.login_title));
        dialog.setDelegate(new AlertDialogFragment.DialogOnClickListener() {
            @Override
            public void doPositiveClick(AlertDialogFragment dialogFragment) {
                AuthenticationHelper.redirectToLoginPage(getActivity(), false, false);
            }
        });
        dialog.setNegativeButton(getString(R.string.optional_login_skip), new AlertDialogFragment.DialogOnClickListener() {
            @Override
            public void doPositiveClick(AlertDialogFragment dialogFragment) {
                // Saving the choice means this dialog is not shown again for the same key.
                AppSetting.saveSettingValueForName("true", settingKey);
                if (onIgnored != null) {
                    onIgnored.doPositiveClick(dialogFragment);
                }
            }
        });
        dialog.show(getFragmentManager(), "optionalLoginDialog");
    }

    public void saveLastItem(String url, LaunchItem item) {
        lastUrl = url;
        lastItem = item;
    }

    public void clear() {
        lastUrl = null;
        lastItem = null;
        performLastAction = false;
    }

    /**
     * Whether the screen is back from the sign-in that the last URL asked for, so that URL is to
     * be opened rather than any other.
     */
    public boolean getPerformLastAction() {
        // Both are needed: handleAccessToView sets the flag, saveLastItem the URL.
        return performLastAction && lastUrl != null;
    }

    /**
     * Back from signing in, asks again for the last URL; a user who did not sign in is not asked
     * again.
     */
    public void completeLastAction() {
        if (getPerformLastAction()) {
            // Copied before clear() so the handler is reset first; if the replay sends the user to
            // sign in again, that sets the flag afresh.
            String url = lastUrl;
            LaunchItem item = lastItem;
            clear();
            if (AuthenticationHelper.isAuthenticated()) {
                handleAccessToView(url, item);
            }
        }
    }

    /**
     * Request starts are ignored and errors only logged, so each use handles success alone.
     */
    private abstract static class Callback implements HttpClientResultCallback {
        @Override
        public void didStartRequest() {
        }

        @Override
        public void didFinishWithError(HubError error) {
            CCLogger.warn(TAG, "request", String.valueOf(error));
        }
    }
}
