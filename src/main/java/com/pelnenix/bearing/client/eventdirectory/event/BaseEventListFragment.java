/*
 * Shows a paged, swipe-refreshable list of directory events in a RecyclerView, with subclasses
 * supplying the loader id, the events loader and the metrics context. onActivityCreated starts two
 * loaders: the subclass's events loader, whose pages and has-more flag are swapped into the
 * adapter, and a cursor loader of downloaded event oids that the adapter uses to mark rows.
 * Refreshes travel as local broadcasts, so a pull on one list reaches every list registered
 * between its onStart and onStop. Row taps go through an inner listener that opens, downloads,
 * deletes or checks access to an event; the access check posts a code to the server, then starts
 * the download or shows an access dialog. The query field drives the empty-view messages, disables
 * pull-to-refresh while set, and is sent as the short code on download.
 */
package com.pelnenix.bearing.client.eventdirectory.event;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.analytics.AnalyticsEngine;
import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.account.AuthenticationHelper;
import com.pelnenix.bearing.client.eventdirectory.controller.EventDeletionConfirmDialog;
import com.pelnenix.bearing.client.eventdirectory.controller.EventDirectoryController;
import com.pelnenix.bearing.client.eventdirectory.controller.EventDownloadingActivity;
import com.pelnenix.bearing.client.eventdirectory.controller.EventOpeningActivity;
import com.pelnenix.bearing.client.eventdirectory.view.SearchableView;
import com.pelnenix.bearing.client.eventguide.dialog.ThemedProgressDialogFragment;
import com.pelnenix.bearing.client.global.controller.RecyclerFragment;
import com.pelnenix.bearing.client.global.controller.list.EndlessOnScrollListener;
import com.pelnenix.bearing.client.global.service.CompassUriBuilder;
import com.pelnenix.bearing.client.global.service.HubError;
import com.pelnenix.bearing.client.model.LightWeightEvent;
import com.pelnenix.bearing.client.navigation.access.CheckEventAccessDialog;
import com.pelnenix.bearing.client.util.db.AppContentProvider;
import com.pelnenix.bearing.net.NetworkAvailabilityCheck;
import com.pelnenix.bearing.net.httpclient.CallbackRequestFactory;
import com.pelnenix.bearing.net.httpclient.HttpClientResultCallback;
import com.pelnenix.bearing.net.httpclient.HttpHeaders;
import com.pelnenix.bearing.net.httpclient.NetworkQueue;
import com.pelnenix.util.CCLogger;
import com.pelnenix.util.Environment;
import com.pelnenix.util.analytics.TrackedActionType;
import com.pelnenix.util.analytics.TrackedParameterContext;
import com.pelnenix.util.analytics.TrackedParameterValue;
import com.pelnenix.view.EmptyListViewHolder;
import com.pelnenix.view.HeaderDecoration;
import com.pelnenix.view.util.ItemTouchCallback;
import com.android.volley.Request;
import com.loopeer.itemtouchhelperextension.ItemTouchHelperExtension;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements the deletion dialog listeners so that a dialog restored by the FragmentManager can be
 * rewired to this instance in onCreateView.
 */
public abstract class BaseEventListFragment extends RecyclerFragment implements EventDeletionConfirmDialog
        .OnDeletedListener, EventDeletionConfirmDialog.OnDismissedListener {
    private static final String TAG = BaseEventListFragment.class.getSimpleName();

    /**
     * Package-visible so the inner callbacks and package subclasses share it; its has-more flag
     * gates paging in onLoadMore.
     */
    EventsListRecyclerAdapter adapter;
    private String query; // current search query (or null for no query)
    SwipeRefreshLayout swipeRefreshLayout;
    /**
     * Null between onDestroyView and the next onStart, which is how onStart knows to attach a
     * fresh one to the new RecyclerView.
     */
    private EndlessOnScrollListener loadMoreListener; // endless scrolling listener

    protected EmptyListViewHolder emptyListViewHolder;
    /**
     * Offline banner drawn as an item decoration; updateOfflineHeader adds or removes it.
     */
    private HeaderDecoration headerDecoration;
    /**
     * Last loader returned by initLoader or restartLoader, kept so scrolling can ask it for the
     * next page; onLoaderReset sets it back to null.
     */
    private EventsListAsyncTaskLoader loader;
    /**
     * Non-null only while registered, so it also serves as the registration flag for register and
     * unregister.
     */
    private BroadcastReceiver broadcastReceiver;
    private LinearLayout passwordHint;

    private ItemTouchHelperExtension.Callback itemTouchHelperCallback;
    /**
     * Stays null until onCreateView runs, which is why onResume and onDialogDismissed check it
     * first.
     */
    private ItemTouchHelperExtension helper;

    /**
     * Created lazily once and reused, so each recreated adapter gets the same listener instance.
     */
    private IEventAction eventActionListener;

    /**
     * {@inheritDoc}
     */
    @SuppressWarnings("unchecked")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);
        // set up recycler view
        adapter = new EventsListRecyclerAdapter();
        // The listener is set before the adapter is attached, so rows bound in the first layout
        // already route their actions.
        adapter.setEventActionListener(getEventActionListener());
        // Starts as true so paging is allowed until the first onLoadFinished replaces it with the
        // loader's own flag.
        adapter.setHasMore(true);
        getRecyclerView().setAdapter(adapter);
        helper = new ItemTouchHelperExtension(getItemTouchHelperCallback());
        helper.attachToRecyclerView(getRecyclerView());

        // offline header
        View offlineView = inflater.inflate(R.layout.offline_state_list_view, null);

        if (ApplicationDelegate.isAttendeeHubApp()) {
            // Show a special "event list" message for mobile hub app
            TextView tv = (TextView)offlineView.findViewById(R.id.offline_state_list_view);
            tv.setText(R.string.directory_cc_app_offline_event_list_message);
        }

        // Built once per view, but only attached to the RecyclerView while the device is offline.
        headerDecoration = new HeaderDecoration(offlineView);

        // A confirmation dialog still showing after recreation is found by its tag and made to
        // report deletions and dismissals to this instance.
        EventDeletionConfirmDialog dialog = (EventDeletionConfirmDialog) getFragmentManager().findFragmentByTag
                (EventDeletionConfirmDialog.TAG);
        if (dialog != null) {
            dialog.setOnDeletedListener(this);
            dialog.setOnDismissedListener(this);
        }

        // check to see if we already have a query
        if (getArguments() != null) {
            // Initial query from the fragment arguments; onViewCreated runs after this and
            // overrides it with a saved query when one exists.
            this.query = getArguments().getString("query");
        }

        passwordHint = (LinearLayout)view.findViewById(R.id.events_list_password_hint);
        if (ApplicationDelegate.isCustomApp()) {
            passwordHint.setBackgroundColor(getResources().getColor(R.color.app_button_color));
            passwordHint.getBackground().setAlpha(15); // from 0 (transparent) to 255 (fully opaque)
        } else {
            passwordHint.setBackgroundColor(getResources().getColor(R.color.app_navigation_bar_color));
        }

        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The paging listener belongs to the view's recycler; the next view gets its own in onStart.
        loadMoreListener = null;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Assumes the view was created, since emptyListViewHolder is only set in onViewCreated;
        // saving the item keeps the same message across recreation.
        outState.putParcelable("emptyStateParcelable", emptyListViewHolder.getEmptyListItem());
        outState.putString("query", query);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        EmptyListViewHolder.EmptyListItem emptyListItem = null;
        if (savedInstanceState != null) {
            emptyListItem = savedInstanceState.getParcelable("emptyStateParcelable");
            query = savedInstanceState.getString("query");
        }
        // Runs after the query is restored, so a default empty view chooses search or list
        // messages from the restored query.
        setupEmptyView(view, emptyListItem);

        swipeRefreshLayout = (SwipeRefreshLayout)view.findViewById(R.id.list_swipe_refresh);
        // Broadcasting instead of calling doRefresh directly means this list and every other
        // started list refresh through their own receivers.
        SwipeRefreshLayout.OnRefreshListener listener = new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Broadcast a refresh request to all listening event lists
                Intent intent = new Intent("com.pelnenix.eventDirectory.needsRefresh");
                LocalBroadcastManager.getInstance(ApplicationDelegate.getContext()).sendBroadcast(intent);
            }
        };
        swipeRefreshLayout.setOnRefreshListener(listener);
        // Pull-to-refresh is only enabled while there is no search query; doSearch keeps this in
        // step when the query changes.
        swipeRefreshLayout.setEnabled(TextUtils.isEmpty(query));
    }

    /**
     * Sets up the emptyListViewHolder.
     *
     * If emptyListItem is null, resort to using the default one. Empty message will determine the proper content to display.
     *
     * @param view
     * @param emptyListItem
     */
    protected void setupEmptyView(View view, EmptyListViewHolder.EmptyListItem emptyListItem) {
        // With no saved item the default holder is built and filled; a restored item keeps its
        // saved content, and only the expand-search click listener is attached again, when its
        // action button is visible.
        if (emptyListItem == null) {
            emptyListViewHolder = new EmptyListViewHolder(view);
            updateEmptyView();
        } else {
            emptyListViewHolder = new EmptyListViewHolder(view, emptyListItem);

            if (emptyListViewHolder.actionButton.getVisibility() == View.VISIBLE) {
                emptyListViewHolder.setActionButtonOnClickListener(getCallToActionExpandSearchListener());
            }
        }
    }

    /**
     * Updates the empty set message and image based off the type of empty set.
     *
     * @see #updateSearchEmptyView
     * @see #updateListEmptyView
     */
    public void updateEmptyView() {
        // Everything is hidden first so fields a branch does not set stay hidden; for example the
        // offline search branch sets only a title, leaving icon and description hidden.
        emptyListViewHolder.hideAllElements();
        if (! TextUtils.isEmpty(getQuery())) {
            updateSearchEmptyView();
        } else {
            updateListEmptyView();
        }
    }

    /**
     * Updates the empty set message for a missing search result.
     */
    public void updateSearchEmptyView () {
        // Offline, only a title is shown, since search results then come from local data.
        if (NetworkAvailabilityCheck.isOnline()) {
            // Online case: no search results
            emptyListViewHolder.setIconDrawableRes(R.drawable.icon_search_empty);
            emptyListViewHolder.setTitleText(getString(R.string.directory_search_result_empty_set_title));
            emptyListViewHolder.setDescriptionText(getString(R.string.directory_search_result_empty_set_body));
        } else {
            // offline, client search
            emptyListViewHolder.setTitleText(getString(R.string.directory_offline_search_message));
        }
    }

    /**
     * Updates the empty set message for an empty list (no events to show).
     */
    public void updateListEmptyView () {
        if (NetworkAvailabilityCheck.isOnline()) {
            emptyListViewHolder.setIconDrawableRes(R.drawable.icon_search_empty);
            emptyListViewHolder.setTitleText(getString(R.string.directory_event_list_empty_set_title));
            emptyListViewHolder.setDescriptionText(getString(R.string.directory_event_list_empty_set_body));
        } else {
            // The hub app uses its own offline wording, the same string that onCreateView puts in
            // the offline header.
            int stringId = ! ApplicationDelegate.isAttendeeHubApp()? R.string.directory_offline_event_list_message : R.string
                    .directory_cc_app_offline_event_list_message;
            emptyListViewHolder.setTitleText(getString(stringId));
            emptyListViewHolder.setIconDrawableRes(0);
        }
    }

    /**
     * Refresh the list, show the spinner, etc. Restarts the events loader.
     */
    protected void doRefresh() {
        // The spinner stays on until the events loader calls onLoadFinished or onLoaderReset.
        swipeRefreshLayout.setRefreshing(true);
        // The scroll listener's paging state is cleared so it can request pages again from the
        // reloaded list.
        if (loadMoreListener != null) {
            loadMoreListener.resetLoadingState();
        }

        // A broadcast can arrive while the fragment is detached, when its LoaderManager cannot be
        // used; the empty view and header are still updated.
        if (getActivity() != null) {
            // restartLoader drops the old loader's data and builds a new one through createLoader;
            // the returned loader is kept for paging.
            loader = (EventsListAsyncTaskLoader) getLoaderManager()
                    .restartLoader(getLoaderId(), null, new LightWeightEventsLoaderCallback());
        }
        updateEmptyView();
        updateOfflineHeader();
    }

    /**
     * Reloads events, but with the search query applied.
     * @param query
     */
    protected void doSearch(String query) {
        // Stored before the loader restarts so createLoader and the empty view can read the new
        // value through getQuery.
        this.query = query;

        if (getActivity() != null) {
            // The empty view is rebuilt from defaults so it shows search or list messages for the
            // new query.
            setupEmptyView(getView(), null);

            loader = (EventsListAsyncTaskLoader) getLoaderManager()
                    .restartLoader(getLoaderId(), null, new LightWeightEventsLoaderCallback());
            getRecyclerView().scrollToPosition(0);

            if (TextUtils.isEmpty(query)) {
                swipeRefreshLayout.setEnabled(true);
            }
            else {
                swipeRefreshLayout.setEnabled(false);
            }
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // initLoader reuses a loader that already exists under this id, such as after a
        // configuration change, and delivers its last data instead of loading again.
        loader = (EventsListAsyncTaskLoader) getLoaderManager()
                .initLoader(getLoaderId(), null, new LightWeightEventsLoaderCallback());

        // This loader uses a fixed resource id, not getLoaderId, and runs beside the subclass's
        // events loader.
        getLoaderManager().initLoader(R.id.cc_ed_downloaded_events_loader, null, new
                DownloadedEventsLoaderCallback());
    }

    @Override
    public void onStart() {
        super.onStart();

        // Guards against adding a second scroll listener when onStart runs again without the view
        // being recreated.
        if (loadMoreListener == null) {
            loadMoreListener = getEndlessOnScrollListener();
            getRecyclerView().addOnScrollListener(loadMoreListener);
        }

        registerBroadcastReceiver();
        // Connectivity may have changed while the fragment was stopped.
        updateOfflineHeader();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Closes any row left swiped open, for example when returning from an opened event.
        if(helper != null) helper.closeOpenedPreItem();
    }

    @Override
    public void onDialogDismissed() {
        if(helper != null) helper.closeOpenedPreItem();
    }

    @Override
    public void onStop() {
        super.onStop();

        unregisterBroadcastReceiver();
    }

    public void registerBroadcastReceiver() {
        if (broadcastReceiver == null) {
            broadcastReceiver = new BroadcastReceiver() {

                @Override
                public void onReceive(Context context, Intent intent) {
                    // User updates and refresh requests both reload the list; a hidden-event
                    // deletion only removes the row when another list sent it.
                    if ("com.pelnenix.userUpdated".equals(intent.getAction()) ||
                            "com.pelnenix.eventDirectory.needsRefresh".equals(intent.getAction())) {
                        doRefresh();
                    } else if  ("com.pelnenix.event.HiddenEventDeleted".equals(intent.getAction())) {
                        // Lists skip broadcasts that carry no loader id, shown by the -1 default,
                        // and ones carrying their own id.
                        int loadId = intent.getIntExtra("ParamLoaderId", -1);
                        if (loadId != getLoaderId() && loadId != -1) {
                            LightWeightEvent event = intent.getParcelableExtra("ParamDeleteHiddenEvent");
                            onEventDeleted(event);
                        }
                    }
                }
            };

            IntentFilter filter = new IntentFilter();
            // The filter must list every action handled in onReceive, or LocalBroadcastManager
            // never delivers it.
            addIntentFilters(filter);

            LocalBroadcastManager.getInstance(ApplicationDelegate.getContext()).registerReceiver(broadcastReceiver,
                    filter);
        }
    }

    private void addIntentFilters(IntentFilter filter) {
        filter.addAction("com.pelnenix.eventDirectory.needsRefresh");
        filter.addAction("com.pelnenix.userUpdated");
        filter.addAction("com.pelnenix.event.HiddenEventDeleted");
    }

    public void unregisterBroadcastReceiver() {
        if (broadcastReceiver != null) {
            // Cleared after unregistering so the next onStart builds and registers a new receiver.
            LocalBroadcastManager.getInstance(ApplicationDelegate.getContext()).unregisterReceiver(broadcastReceiver);
            broadcastReceiver = null;
        }
    }

    private void showOfflineHeader() {
        // Removing first keeps the decoration from being added twice, which would give the header
        // twice its offset.
        getRecyclerView().removeItemDecoration(headerDecoration);
        getRecyclerView().addItemDecoration(headerDecoration);
    }

    private void hideOfflineHeader() {
        getRecyclerView().removeItemDecoration(headerDecoration);
    }

    private void updateOfflineHeader() {
        if(NetworkAvailabilityCheck.isOnline()) {
            hideOfflineHeader();
        } else {
            showOfflineHeader();
        }
    }

    public void showPasswordHint() {
        // The fade starts before the visibility change so the hint ends visible; it fades in over
        // 300 ms and out over 150 ms.
        Animation animation = AnimationUtils.loadAnimation(getContext(), R.anim.fade_in);
        animation.setDuration(300);
        passwordHint.startAnimation(animation);
        passwordHint.setVisibility(View.VISIBLE);
    }

    public void hidePasswordHint() {
        Animation animation = AnimationUtils.loadAnimation(getContext(), R.anim.fade_out);
        animation.setDuration(150);
        passwordHint.startAnimation(animation);
        passwordHint.setVisibility(View.GONE);
    }

    //----------------------------------
    // INNER CLASSES
    //----------------------------------

    private EndlessOnScrollListener getEndlessOnScrollListener() {
        // Requires the RecyclerView's layout manager to be a LinearLayoutManager, or the cast
        // fails.
        return new EndlessOnScrollListener((LinearLayoutManager) getRecyclerView().getLayoutManager()) {
            // Set by onLoadMore and consumed on the next scroll event, so the offline header is
            // rechecked once per load request.
            boolean updateHeader = false;

            @Override
            public void onLoadMore() {
                // A page is requested only when more exist, the adapter holds more than one item,
                // and the fragment is attached.
                if (adapter.hasMore() && adapter.getItemCount() > 1 && getActivity() != null) {
                    passwordHint.setVisibility(View.GONE);
                    if(loader != null) loader.loadNextPage();
                }
                updateHeader = true;
            }

            @Override
            public void onReachEnd() {
                // The hint appears at the end of the list only once no further pages remain.
                if(!adapter.hasMore())
                    showPasswordHint();
            }

            @Override
            public void onLeaveEnd() {
                hidePasswordHint();
            }

            @Override
            public void onScrolled(RecyclerView view, int dx, int dy) {
                super.onScrolled(view, dx, dy);
                if(updateHeader) {
                    updateOfflineHeader();
                    updateHeader = false;
                }
            }
        };
    }

    protected Uri.Builder getBaseEventDirectoryUrl() {
        // Production uses no host suffix; any other environment inserts a dot and the environment
        // resource string, so an environment string of qa adds .qa to the host.
        Environment env = ApplicationDelegate.getEnvironment();
        String suffix;
        switch(env) {
            case PRODUCTION:
                suffix = "";
                break;
            default:
                suffix = "." + ApplicationDelegate.getContext().getString(R.string.cc_environment);
        }

        Uri.Builder uriBuilder = Uri.parse("https://events" + suffix + ".eventdirectory.example/api/client/event_directory/"
                + ApplicationDelegate.getContext().getString(R.string.cc_application_oid) + "/directory")
                .buildUpon();

        // Every directory request built from this base carries the platform as the agent
        // parameter.
        uriBuilder.appendQueryParameter("agent", "android");
        return uriBuilder;
    }

    protected String getQuery() {
        return query;
    }

    private IEventAction getEventActionListener() {
        if (eventActionListener == null) {
            eventActionListener = new EventActionListener();
        }
        return eventActionListener;
    }

    private ItemTouchHelperExtension.Callback getItemTouchHelperCallback() {
        if (itemTouchHelperCallback == null) {
            // Built once and reused, so each recreated helper receives the same callback.
            itemTouchHelperCallback = new ItemTouchCallback(0, ItemTouchHelperExtension.START);
        }
        return itemTouchHelperCallback;
    }

    @Override
    public void onEventDeleted(LightWeightEvent event) {
        // Whether the row is removed or kept is decided by shouldRemove, which subclasses can
        // override.
        if(shouldRemove(event)) {
            if (adapter != null) {
                adapter.removeAnEvent(event);
            }
        }

        // When search is not expanded, the controller activity is asked whether to show its search
        // screen.
        if (getActivity() instanceof EventDirectoryController
                && !((EventDirectoryController) getActivity()).getSearchParcel().isSearchExpanded()) {
            ((EventDirectoryController)getActivity()).checkShowingSearchScreen();
        }
    }

    /**
     * As soon as an event is deleted locally, do we remove / reload that list or do we show the event and a strike
     * through?
     *
     * @param event
     * @return
     */
    protected boolean shouldRemove(LightWeightEvent event) {
        // Hidden events, and every event in the hub app, are removed from the list; other events
        // stay.
        return "hidden".equals(event.getType()) || ApplicationDelegate.isAttendeeHubApp();
    }

    /**
     * Returns a new listener each call; setupEmptyView attaches it to a restored action button.
     */
    protected View.OnClickListener getCallToActionExpandSearchListener() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                expandSearchView();
            }
        };
    }

    public void expandSearchView() {
        if (getActivity() instanceof SearchableView) {
            ((SearchableView)getActivity()).expandSearchView();
        }
    }

    /**
     * Routes row actions to the download, open, delete and access-check flows, logging a metric
     * for each.
     */
    class EventActionListener implements IEventAction {
        /**
         * Shared by checkEventPassword and its response callbacks; a newer check replaces the
         * field.
         */
        ThemedProgressDialogFragment progressDialog;

        @Override
        public void openEvent(LightWeightEvent event, boolean opened) {
            // The query is read at tap time, so the current search text becomes the short code.
            String query = getQuery();
            logMetricForEventAction(opened ? TrackedParameterValue
                    .EVENT_ACTION_OPEN : TrackedParameterValue.EVENT_ACTION_DOWNLOAD, event);

            if(opened) {
                startOpenEventIntent(event);
            } else {
                // A locked event is checked on the server with the query as its code before
                // download; for example a locked event tapped while searching ABC posts ABC as
                // short_code.
                if("locked".equals(event.getType())) {
                    checkEventPassword(event, query);
                } else {
                    startDownloadEventIntent(event, query);
                }
            }
        }

        private void startDownloadEventIntent(LightWeightEvent event, String query) {
            Uri.Builder uriBuilder = Uri.parse(event.getDirectoryInfoUrl()).buildUpon();
            // The search query doubles as the event short code; with no query there is no code.
            if (!TextUtils.isEmpty(query))
                uriBuilder.appendQueryParameter("short_code", query);
            Intent intent = EventDownloadingActivity.buildEventDownloadingIntent(getContext(), event.getOid(),
                    uriBuilder.toString(), event, getMetricContext());
            startActivity(intent);
        }

        private void startOpenEventIntent(LightWeightEvent event) {
            Intent intent = EventOpeningActivity.buildEventOpeningIntent(getContext(), event.getOid(), event.getName());
            startActivity(intent);
        }

        @Override
        public void deleteEvent(LightWeightEvent event) {
            logMetricForEventAction(TrackedParameterValue.EVENT_ACTION_DELETE, event);
            // The dialog reports back to the fragment, not to this listener, so deletions reach
            // onEventDeleted.
            EventDeletionConfirmDialog eventDeletionConfirmDialog = EventDeletionConfirmDialog.newInstance(event);
            eventDeletionConfirmDialog.setOnDeletedListener(BaseEventListFragment.this);
            eventDeletionConfirmDialog.setOnDismissedListener(BaseEventListFragment.this);
            // The tag matches the lookup in onCreateView that rewires a restored dialog.
            eventDeletionConfirmDialog.show(getFragmentManager(), EventDeletionConfirmDialog.TAG);
        }

        private void logMetricForEventAction(TrackedParameterValue eventAction, final LightWeightEvent event) {
            AnalyticsEngine.logEventDirectoryMetrics(getMetricContext(), 
                    TrackedActionType.EVENT_DIRECTORY_ACTION, event, eventAction);
        }

        /**
         * Checks the access code for a "locked" event.
         *
         * @see #getCodeValidationResponseCallback
         * @param lightWeightEvent
         * @param code
         */
        private void checkEventPassword(LightWeightEvent lightWeightEvent, String code) {
            try {
                // The spinner is shown before the request and is dismissed by whichever callback
                // finishes it.
                progressDialog = new ThemedProgressDialogFragment();
                progressDialog.setType(ThemedProgressDialogFragment.Type.APP_LEVEL);
                progressDialog.show(getFragmentManager(), "themed_progress_dialog_fragment");

                JSONObject postData = new JSONObject();

                // With no query the code is null, and JSONObject.put with a null value removes the
                // key, so no short code is posted.
                postData.put("short_code", code);
                postData.put("access_token", AuthenticationHelper.getLocalAccessToken());

                CompassUriBuilder compassUriBuilder = new CompassUriBuilder(CompassUriBuilder.UrlType
                        .V3_CHECK_EVENT_ACCESS , lightWeightEvent.getOid());
                String codeValidationUrl = compassUriBuilder.toString();

                NetworkQueue.CallbackRequest eventCheckCodeRequest = CallbackRequestFactory.createRequest(
                        Request.Method.POST, codeValidationUrl,
                        getCodeValidationResponseCallback(lightWeightEvent, code), postData);

                // The access token goes both in the posted body and in the request header.
                eventCheckCodeRequest.addHeader("Access-Token", AuthenticationHelper.getLocalAccessToken());
                NetworkQueue.getInstance().addToRequestQueue(eventCheckCodeRequest);
            } catch (JSONException e) {
                // Only the put calls throw here, after the spinner was shown, so it must be
                // dismissed.
                progressDialog.dismissAllowingStateLoss();
                CCLogger.error(TAG, "checkEventPassword:", "failed to generate request post", e);
            }
        }

        private HttpClientResultCallback getCodeValidationResponseCallback(final LightWeightEvent lightWeightEvent,
                                                                           final String code) {
            return new HttpClientResultCallback() {

                @Override
                public void didStartRequest() {
                    // Do nothing
                }

                @Override
                public void didFinishRequest(int statusCode, HttpHeaders returnHeaders, Object result) {
                    // The spinner went with the directory if the user left it before the answer.
                    if(progressDialog != null && progressDialog.isAdded()) {
                        progressDialog.dismissAllowingStateLoss();
                    }

                    // Results that are not strings are ignored; the spinner was already dismissed
                    // above.
                    if (result instanceof String) {

                        try {
                            if (getActivity() != null) {
                                JSONObject eventJson = new JSONObject((String) result);
                                // optString returns an empty string when the key is missing, so
                                // the secret is only appended when the server sent a non-empty
                                // one.
                                String eventPassword = eventJson.optString("event_secret");
                                Uri.Builder uriBuilder = Uri.parse(lightWeightEvent.getDirectoryInfoUrl()).buildUpon();
                                uriBuilder.appendQueryParameter("short_code", code);
                                if(!TextUtils.isEmpty(eventPassword))
                                    uriBuilder.appendQueryParameter("event_secret", eventPassword);
                                Intent intent = EventDownloadingActivity.buildEventDownloadingIntent(getActivity(),
                                        lightWeightEvent.getOid(), uriBuilder.toString(), lightWeightEvent,
                                        getMetricContext());
                                startActivity(intent);
                            }
                        } catch (JSONException e) {
                            CCLogger.error(TAG, "Error parsing JSON: " + e.getLocalizedMessage());
                        }
                    }

                }

                @Override
                public void didFinishWithError(HubError error) {
                    if(progressDialog != null && progressDialog.isAdded()) {
                        progressDialog.dismissAllowingStateLoss();
                    }

                    // Any request error, including a rejected code, opens the access dialog so the
                    // user can enter a code, unless the user has left the list (it is detached or
                    // its state is saved) and no dialog can be shown.
                    if (getActivity() != null && !isStateSaved())
                        CheckEventAccessDialog.newInstance(lightWeightEvent, getMetricContext()).show(getFragmentManager(), null);
                }
            };
        }
    }

    /**
     * Subclasses name the analytics context attached to every metric and download or access
     * intent.
     */
    public abstract TrackedParameterContext getMetricContext();

    /**
     * Feeds each events-loader result into the adapter and keeps the paging listener in step.
     */
    class LightWeightEventsLoaderCallback implements LoaderManager.LoaderCallbacks<List<Object>> {

        @Override
        public Loader<List<Object>> onCreateLoader(int id, Bundle args) {
            return createLoader();
        }

        @Override
        public void onLoadFinished(Loader<List<Object>> loader, List<Object> data) {
            swipeRefreshLayout.setRefreshing(false);
            if(loader instanceof EventsListAsyncTaskLoader) {
                // The has-more flag is read only from an EventsListAsyncTaskLoader; any other
                // loader leaves the adapter's previous flag in place.
                adapter.setHasMore(((EventsListAsyncTaskLoader)loader).hasMore());
            }
            adapter.swapData(data);

            // After new data the end state is recomputed, so the password hint can show when the
            // loaded page was the last.
            if(loadMoreListener != null) {
                loadMoreListener.resetAtEnd();
                loadMoreListener.checkHasReachedEnd();
            }

        }

        @Override
        public void onLoaderReset(Loader<List<Object>> loader) {
            swipeRefreshLayout.setRefreshing(false);
            // Cleared so onLoadMore cannot ask a reset loader for another page.
            BaseEventListFragment.this.loader = null;
        }
    }

    class DownloadedEventsLoaderCallback implements LoaderManager.LoaderCallbacks<Cursor> {

        @Override
        public Loader<Cursor> onCreateLoader(int id, Bundle args) {
            // Selects only the oid column of events whose is_downloaded value is 1.
            return new CursorLoader(getContext(), AppContentProvider.getEventsUri(), new String[]{"oid"},
                    "is_downloaded = ?", new String[]{"1"}, null);
        }

        @Override
        public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
            Set<String> downloadedEventOids = new HashSet<>();

            // A null or empty cursor gives an empty set, and the adapter is still updated, so no
            // row stays marked as downloaded.
            if(data != null && data.moveToFirst()) {
                do {
                    downloadedEventOids.add(data.getString(data.getColumnIndex("oid")));
                }while(data.moveToNext());
            }

            adapter.swapDownloadedEvent(downloadedEventOids);
        }

        @Override
        public void onLoaderReset(Loader<Cursor> loader) {

        }
    }

    /**
     * Must be unique per list type, because hidden-event deletion broadcasts are filtered by this
     * id.
     */
    protected abstract int getLoaderId();

    /**
     * Called through onCreateLoader each time the events loader is created or restarted.
     */
    protected abstract Loader<List<Object>> createLoader();

    @Override
    protected int getContentId() {
        // The layout must contain the swipe refresh layout and the password hint views that this
        // class looks up.
        return R.layout.events_list_layout;
    }

    @Override
    protected Uri getListUri() {
        // Returns null; this list fetches its data through its loaders.
        return null;
    }
}
