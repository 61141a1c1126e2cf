package com.pelnenix.bearing.client.eventguide.detail.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.View;

import com.pelnenix.bearing.analytics.AnalyticsEngine;
import com.pelnenix.bearing.client.account.AuthenticationHelper;
import com.pelnenix.bearing.client.eventguide.detail.SyncableAction;
import com.pelnenix.bearing.client.eventguide.detail.adapter.DetailOptionallyLoginCallback;
import com.pelnenix.bearing.client.eventguide.dialog.AlertDialogFragment;
import com.pelnenix.bearing.client.model.SyncObject;
import com.pelnenix.bearing.widget.GuideActivity;
import com.pelnenix.util.analytics.TrackedActionType;

/**
 * The detail of one row of the event (argument "oid"): the row is read from the database when the
 * view is made, then the page builds its sections and shows them.
 */
public abstract class DetailFragment<T extends SyncObject> extends Fragment {
    /**
     * Null until onViewCreated reads it, and null when no row has the oid; subclasses check for
     * it.
     */
    private T dataModel;

    protected abstract String getTableName();

    abstract Class<T> getDataModelClass();

    public T getDataModel() {
        return dataModel;
    }

    public String getOid() {
        // Null when the fragment has no arguments.
        return getArguments() != null ? getArguments().getString("oid") : null;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The row must be read first: buildOtherObjects and setupTitleBarText both use
        // getDataModel.
        dataModel = SyncObject.findFirstByOid(getDataModelClass(), getOid());
        buildOtherObjects(savedInstanceState);
        setupTitleBarText();
        onFinishFetchingAllRelatedObjects();
        // Logged only on first creation, not when the fragment is recreated with saved state.
        if (savedInstanceState == null) {
            AnalyticsEngine.logDetailPageMetrics(TrackedActionType.EVENT_PAGE_VIEWED, getTableName(), getOid());
        }
    }

    protected String setupTitleBarText() {
        return null;
    }

    protected String getDetailContentTitle() {
        return null;
    }

    protected void buildOtherObjects(Bundle savedInstanceState) {
    }

    protected void onFinishFetchingAllRelatedObjects() {
    }

    /**
     * An action that makes the user's own content needs them signed in: a signed-out user is sent
     * to sign in instead, and true tells the caller not to go on.
     */
    protected boolean actionRedirected(SyncableAction action) {
        if (AuthenticationHelper.isAuthenticated()) {
            return false;
        }
        AuthenticationHelper.redirectToLoginPage(getActivity(), false, false);
        return true;
    }

    /**
     * Edits the user's note on this row.
     */
    protected void showDetailEditNotesFragment() {
        // The dialog's title is getDetailContentTitle, which is null unless a subclass overrides
        // it.
        DetailEditNotesFragment.newInstance(getTableName(), getOid(), getDetailContentTitle()).show(getFragmentManager(), DetailEditNotesFragment.TAG);
    }

    /**
     * Offers to sign in so that what the setting names syncs; going on without signing in is told
     * to this page (as a DetailOptionallyLoginCallback) with the dialog of this type.
     */
    protected void showLoginOptionDialog(String settingKey, int type) {
        Bundle arguments = new Bundle();
        arguments.putInt("optionalLoginDialogType", type);
        ((GuideActivity) getActivity()).getAccessHandler().redirectToLoginPage(true, settingKey, arguments, new AlertDialogFragment.DialogOnClickListener() {
            @Override
            public void doPositiveClick(AlertDialogFragment dialogFragment) {
                // A page that doesn't implement the callback ignores the choice to go on without
                // signing in.
                if (DetailFragment.this instanceof DetailOptionallyLoginCallback) {
                    ((DetailOptionallyLoginCallback) DetailFragment.this).onOptionalLoginIgnored(dialogFragment);
                }
            }
        });
    }
}
