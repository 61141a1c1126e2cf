/*
 * Adds a share action to detail fragments of synced objects. The share menu item appears only when
 * the fragment's own flag and a freshly built OpenedEvent both allow social sharing. The flag is
 * computed in buildOtherObjects, kept across recreation through the saved state, and cleared once
 * related objects finish loading without a data model. Tapping share either goes straight to the
 * in-app post screen or, when the selected event allows external sharing, opens a list dialog.
 * That dialog offers in-app post, email or a system app chooser. On recreation the dialog's click
 * delegate is rebound to the new fragment instance.
 */
package com.pelnenix.bearing.client.eventguide.detail.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.analytics.AnalyticsEngine;
import com.pelnenix.bearing.client.eventguide.detail.SyncableAction;
import com.pelnenix.bearing.client.eventguide.dialog.ListDialogFragment;
import com.pelnenix.bearing.client.global.controller.BaseGameActivity;
import com.pelnenix.bearing.client.global.service.CompassUriBuilder;
import com.pelnenix.bearing.client.model.CompassItem;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.model.OpenedEvent;
import com.pelnenix.bearing.client.model.SyncObject;
import com.pelnenix.bearing.client.navigation.access.IntentBuilder;
import com.pelnenix.bearing.client.socialsharing.handlers.SocialSharingHandler;
import com.pelnenix.bearing.client.socialsharing.models.SharedItem;
import com.pelnenix.bearing.game.model.PlayerAction;
import com.pelnenix.util.analytics.TrackedActionType;
import com.pelnenix.util.analytics.TrackedParameterContext;
import com.pelnenix.util.analytics.TrackedParameterMap;
import com.pelnenix.util.analytics.TrackedParameterType;
import com.pelnenix.util.analytics.TrackedParameterValue;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Shareable Detail Fragment
 */
public abstract class ShareableDetailFragment<T extends SyncObject> extends DetailFragment<T>
{
    /**
     * Whether the share menu item may be shown; set in buildOtherObjects, saved under
     * "social_sharing_state" in onSaveInstanceState, and forced to false in
     * onFinishFetchingAllRelatedObjects when no data model was loaded.
     */
    private boolean isSocialSharingEnabledForEvent;
    /**
     * Builds the app chooser intent for the third share option; a new one is created in every
     * onCreate.
     */
    private SocialSharingHandler socialSharingHandler;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // A non-null bundle means the fragment is being recreated, so a share dialog shown earlier
        // may still be attached and still hold a delegate bound to the old instance.
        if (savedInstanceState != null)
        {
            restoreDialogFragmentListeners();
        }

        socialSharingHandler = new SocialSharingHandler();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
    {
        super.onCreateOptionsMenu(menu, inflater);

        OpenedEvent eventModel = new OpenedEvent();
        // Both conditions must hold; the flag alone is not enough to show the share item.
        if (isSocialSharingEnabledForEvent && eventModel.isAllSocialEnabled())
        {
            inflater.inflate(R.menu.detail_fragment_shared, menu);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        int id = item.getItemId();

        // Every item other than the share action goes to the superclass; the share item is
        // consumed here by returning true.
        if (id != R.id.action_share)
        {
            return super.onOptionsItemSelected(item);
        }

        onShare();

        return true;
    }

    protected boolean isSocialSharingEnabledForEvent()
    {
        return isSocialSharingEnabledForEvent;
    }

    protected void onShare()
    {
        // With no selected event nothing happens, not even the direct in-app share.
        Event event = Event.getSelectedEvent();
        if (event == null)
        {
            return;
        }

        // With external sharing on, the user picks from social_share_options, and the delegate
        // maps positions 0, 1 and 2 to in-app post, email and app chooser.
        if (event.featureEnabled(Event.Feature.EXTERNAL_SHARING))
        {
            ListDialogFragment.ListDialogOnClickListenerDelegate delegate = getDialogListItemOnClickListenerDelegate();
            ListDialogFragment dialog = ListDialogFragment.buildDialog(R.string.detail_page_share_title, R.array
                    .social_share_options, ListDialogFragment.ChoiceMode.NONE);
            dialog.setDialogOnClickDelegate(delegate);
            dialog.show(getFragmentManager());
            return;
        }
        // Without external sharing, this fragment's entity goes straight to the in-app post
        // screen, the same path as dialog choice 0.
        SharedItem sharedItem = SharedItem.build(getTableName(), getOid(), CompassItem.ShareType.ENTITY);
        showShareDialog(sharedItem);
    }

    protected void showShareDialog(SharedItem sharedItem)
    {
        // If actionRedirected returns true for the share action, no screen is opened here; what
        // the redirect does is decided by the superclass.
        if (actionRedirected(SyncableAction.SHARE_TO_COMPASS_ITEM))
        {
            return;
        }

        CompassUriBuilder compassUriBuilder = new CompassUriBuilder();
        compassUriBuilder.encodedPath("nx://socialpost");
        String nxUrl = compassUriBuilder.toString();
        Intent intent = new IntentBuilder().buildBaseActivityIntentFromNxUrl(getActivity(), nxUrl);
        intent.putExtra("entity_table_name", sharedItem.getEntityTableName());
        intent.putExtra("entity_oid", sharedItem.getEntityOid());
        intent.putExtra("photo_uri", sharedItem.getImagePath());
        // Marks the share as started from a detail page.
        intent.putExtra(TrackedParameterType.ACTION_CONTEXT.toString(), TrackedParameterContext
                .ACTION_CONTEXT_DETAIL.toString());
        startActivity(intent);
    }

    /**
     * This method search for the DialogFragment created on onShare method.
     * Whenever onCreate is called we set looks for this dialog fragment and resets its listener with the
     * newly created instance of this Fragment.
     */
    private void restoreDialogFragmentListeners()
    {
        // If no fragment has the tag "alertDialog", or it is not a ListDialogFragment, nothing is
        // rebound.
        Fragment fragment = getFragmentManager().findFragmentByTag("alertDialog");

        if (fragment instanceof ListDialogFragment)
        {
            ListDialogFragment listDialogFragment = (ListDialogFragment) fragment;
            listDialogFragment.setDialogOnClickDelegate(getDialogListItemOnClickListenerDelegate());
        }
    }

    /**
     * Overridable hook; restoreDialogFragmentListeners uses it as well, so a rebuilt dialog gets
     * the same handler as one opened in onShare.
     */
    protected ListDialogFragment.ListDialogOnClickListenerDelegate getDialogListItemOnClickListenerDelegate()
    {
        return createListener();
    }

    protected void sendEmailIntent()
    {
        Event event = Event.getSelectedEvent();
        if (event == null)
        {
            return;
        }
        // The detail page url appears twice in the body: as the href of a link labelled with
        // getDetailContentTitle(), substituted into the body string, and again as plain text after
        // two HTML line breaks.
        String emailPageUrl = CompassUriBuilder.buildOEGDetailPageUrl(getTableName(), getOid());
        // The subject format string receives the selected event's name.
        String subject = String.format(getString(R.string.social_share_email_subject), event.getName());
        String detailUrlPlaceHolder = "<a href=\"" + emailPageUrl + "\">" + getDetailContentTitle() + "</a>";
        String body = String.format(getString(R.string.social_share_email_body), detailUrlPlaceHolder) + "<br><br>" +
                emailPageUrl;
        Intent emailIntent = new IntentBuilder().getEmailShareIntent(getString(R.string.universal_action_chooser), subject, body);
        startActivity(emailIntent);

        // Logged right after the chooser is started, so it records the launch, not a sent mail.
        logShareViaEmail();
    }

    private void logShareViaEmail()
    {
        TrackedParameterMap parameters = new TrackedParameterMap();
        parameters.put(TrackedParameterType.ACTION, TrackedParameterValue.EVENT_SOCIAL_ACTION_SHARE);
        parameters.put(TrackedParameterType.ENTITY_TABLE_NAME, getTableName());
        parameters.put(TrackedParameterType.ENTITY_RECORD_OID, getOid());
        // The network parameter is a list holding only the email provider value.
        List<String> authProviders = new ArrayList<String>(1);
        authProviders.add(TrackedParameterValue.AUTH_PROVIDER_EMAIL.toString());
        parameters.put(TrackedParameterType.NETWORK, authProviders);
        AnalyticsEngine.logAction(TrackedActionType.EVENT_SOCIAL_ACTION, parameters);
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        outState.putBoolean("social_sharing_state", isSocialSharingEnabledForEvent);
    }

    @Override
    protected void buildOtherObjects(Bundle savedInstanceState)
    {
        // A fresh start computes the flag from SocialSharingHandler; a recreation reads the saved
        // value, and getBoolean yields false if the key is absent.
        if (savedInstanceState == null)
        {
            isSocialSharingEnabledForEvent = !SocialSharingHandler.isSharingDisabledOrUserBlocked();
        }
        else
        {
            isSocialSharingEnabledForEvent = savedInstanceState.getBoolean("social_sharing_state");
        }
    }

    @Override
    protected void onFinishFetchingAllRelatedObjects()
    {
        // Skipped when detached, since there is then no activity whose menu can be rebuilt.
        if (getActivity() != null)
        {
            if (getDataModel() == null)
            {
                isSocialSharingEnabledForEvent = false;
            }
            // Rebuilds the menu so onCreateOptionsMenu reads the updated flag.
            getActivity().supportInvalidateOptionsMenu();
        }
    }

    public void onShareWithApps(final String url, final Map<String, String> activitiesInfo)
    {
        // Broadcasts the SOCIAL_SHARE player action before the chooser opens.
        BaseGameActivity.triggerPlayerActionViaBroadcast(PlayerAction.TriggerName.SOCIAL_SHARE);

        openAppChooser(url, activitiesInfo);
    }

    private void openAppChooser(final String url, Map<String, String> activitiesInfo)
    {
        // activitiesInfo carries the table name, oid and action context put together by dialog
        // choice 2.
        startActivity(socialSharingHandler.getAppChooserShareIntent(getString(R.string.detail_page_share_social_share), url, activitiesInfo));
    }

    private ListDialogFragment.ListDialogOnClickListenerDelegate createListener()
    {
        return new ListDialogFragment.ListDialogOnClickListenerDelegate()
        {
            @Override
            public void doSingleChoiceClick(ListDialogFragment listDialogFragment, int which)
            {
                // which is the tapped position in social_share_options; any position other than 0,
                // 1 or 2 does nothing.
                switch (which)
                {
                    case 0:
                        SharedItem sharedItem = SharedItem.build(getTableName(), getOid(),
                                CompassItem.ShareType.ENTITY);
                        showShareDialog(sharedItem);
                        break;
                    case 1:
                        sendEmailIntent();
                        break;
                    case 2:
                        // Same detail page url that the email option builds.
                        String shareUrl = CompassUriBuilder.buildOEGDetailPageUrl(getTableName(), getOid());
                        Map<String, String> params = new HashMap<String, String>();
                        params.put(TrackedParameterType.ENTITY_TABLE_NAME.toString(), getTableName());
                        params.put(TrackedParameterType.ENTITY_RECORD_OID.toString(), getOid());
                        params.put(TrackedParameterType.ACTION_CONTEXT.toString(), TrackedParameterContext
                                .ACTION_CONTEXT_DETAIL.toString());
                        onShareWithApps(shareUrl, params);
                        break;
                }
            }
        };
    }

}
