/*
 * Shows one session's detail page as a single RecyclerView list made of data binders: a main
 * header section, then optional live Q&A, description, presenters, polls and surveys with alert
 * banners, subsessions, photos, related sessions, documents and tags. buildOtherObjects builds the
 * binders and the adapter from the data model, reusing any lists that onCreate restored from saved
 * state. onFinishFetchingAllRelatedObjects then attaches that adapter, restores the scroll
 * position and starts the live Q&A request and the user photo fetch. While the fragment is
 * started, a local broadcast receiver and a content observer refresh the list when users, schedule
 * items or event data change, and onStop removes both. Bottom-bar buttons and activity results
 * update the shared relatedMainData and then refresh adapter row 0.
 */
package com.pelnenix.bearing.client.eventguide.detail.fragment;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Parcelable;
import android.support.design.widget.Snackbar;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SimpleItemAnimator;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.analytics.AnalyticsEngine;
import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.ApplicationSettings;
import com.pelnenix.bearing.client.account.AuthenticationHelper;
import com.pelnenix.bearing.client.eventguide.bookmark.BookmarkHelper;
import com.pelnenix.bearing.client.eventguide.detail.SnappingLinearLayoutManager;
import com.pelnenix.bearing.client.eventguide.detail.SyncableAction;
import com.pelnenix.bearing.client.eventguide.detail.adapter.AlertBannerDataBinder;
import com.pelnenix.bearing.client.eventguide.detail.adapter.DescriptiveTextDataBinder;
import com.pelnenix.bearing.client.eventguide.detail.adapter.DetailOptionallyLoginCallback;
import com.pelnenix.bearing.client.eventguide.detail.adapter.DocsDataBinder;
import com.pelnenix.bearing.client.eventguide.detail.adapter.LiveQADataBinder;
import com.pelnenix.bearing.client.eventguide.detail.adapter.PresenterDataBinder;
import com.pelnenix.bearing.client.eventguide.detail.adapter.SectionHeaderDataBinder;
import com.pelnenix.bearing.client.eventguide.detail.adapter.SessionDetailMainCallback;
import com.pelnenix.bearing.client.eventguide.detail.adapter.SessionMainSectionDataBinder;
import com.pelnenix.bearing.client.eventguide.detail.adapter.SessionPhotoDataBinder;
import com.pelnenix.bearing.client.eventguide.detail.adapter.SessionRowDataBinder;
import com.pelnenix.bearing.client.eventguide.detail.adapter.SurveyPollDataBinder;
import com.pelnenix.bearing.client.eventguide.detail.adapter.TagDataBinder;
import com.pelnenix.bearing.client.eventguide.detail.alertbanner.AlertBannerActions;
import com.pelnenix.bearing.client.eventguide.detail.alertbanner.AlertBannerCallback;
import com.pelnenix.bearing.client.eventguide.detail.alertbanner.SurveyPollAlertBanner;
import com.pelnenix.bearing.client.eventguide.detail.liveqa.SessionLiveQAState;
import com.pelnenix.bearing.client.eventguide.detail.net.SessionUserPhotosFetcher;
import com.pelnenix.bearing.client.eventguide.detail.net.UserPhotosWatcher;
import com.pelnenix.bearing.client.eventguide.dialog.AlertDialogFragment;
import com.pelnenix.bearing.client.eventguide.dialog.SimpleAlertDialogBuilder;
import com.pelnenix.bearing.client.eventguide.myschedule.AvailableAction;
import com.pelnenix.bearing.client.eventguide.reminders.SessionDetailReminderDialogFrag;
import com.pelnenix.bearing.client.eventguide.schedule.SessionRequirements;
import com.pelnenix.bearing.client.global.adapter.RecyclerViewDataBinder;
import com.pelnenix.bearing.client.global.adapter.RecyclerViewListBindAdapter;
import com.pelnenix.bearing.client.global.helper.PreferencesHelper;
import com.pelnenix.bearing.client.global.service.CompassUriBuilder;
import com.pelnenix.bearing.client.global.service.HubError;
import com.pelnenix.bearing.client.model.AppSetting;
import com.pelnenix.bearing.client.model.Asset;
import com.pelnenix.bearing.client.model.Bookmark;
import com.pelnenix.bearing.client.model.CompassItem;
import com.pelnenix.bearing.client.model.DetailPhotosModel;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.model.ExpandableText;
import com.pelnenix.bearing.client.model.OpenedEvent;
import com.pelnenix.bearing.client.model.Presenter;
import com.pelnenix.bearing.client.model.Reminder;
import com.pelnenix.bearing.client.model.ScheduleItem;
import com.pelnenix.bearing.client.model.Session;
import com.pelnenix.bearing.client.model.SessionDetailMainSection;
import com.pelnenix.bearing.client.model.SessionRow;
import com.pelnenix.bearing.client.model.Survey;
import com.pelnenix.bearing.client.model.SyncObject;
import com.pelnenix.bearing.client.model.Tag;
import com.pelnenix.bearing.client.model.Track;
import com.pelnenix.bearing.client.model.User;
import com.pelnenix.bearing.client.socialsharing.models.SharedItem;
import com.pelnenix.bearing.client.util.BitmapTransformer;
import com.pelnenix.bearing.client.util.db.AppContentProvider;
import com.pelnenix.bearing.game.GameState;
import com.pelnenix.bearing.game.model.PlayerAction;
import com.pelnenix.bearing.net.NetworkAvailabilityCheck;
import com.pelnenix.bearing.net.httpclient.CompassHttpClient;
import com.pelnenix.bearing.net.httpclient.HttpClientResultCallback;
import com.pelnenix.bearing.net.httpclient.HttpHeaders;
import com.pelnenix.bearing.widget.GuideActivity;
import com.pelnenix.util.CCLogger;
import com.pelnenix.util.CameraHandler;
import com.pelnenix.util.LocalizationResIdHelper;
import com.pelnenix.util.analytics.TrackedActionType;
import com.pelnenix.util.analytics.TrackedParameterContext;
import com.pelnenix.util.analytics.TrackedParameterValue;
import com.pelnenix.util.date.DateUtility;
import com.cvent.oss.android.util.ThreadUtil;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A detail fragment for a Session model that also receives optional-login results, main-section
 * callbacks and user photo download results through the three interfaces it implements.
 */
public class SessionDetailFragment extends ShareableDetailFragment<Session> implements DetailOptionallyLoginCallback, SessionDetailMainCallback, UserPhotosWatcher {

    /**
     * Tag passed to every CCLogger call in this class.
     */
    private static final String TAG = "SessionDetailFragment";

    /**
     * Bundle keys for the state written in onSaveInstanceState and read back in onCreate. The
     * photo path is stored as a string and the list fields as typed parcelable arrays.
     */
    private static final String ARG_SESSION_DETAIL_MAIN_DATA = "session_main_data";
    private static final String ARG_SESSION_TAGS = "session_tags";
    private static final String ARG_SESSION_PRESENTERS = "session_presenters";
    private static final String ARG_SESSION_DESCRIPTION = "description_data";
    private static final String ARG_SURVEYS = "surveys";
    private static final String ARG_POLLS = "polls";
    private static final String ARG_SUBSESSIONS = "subsessions";
    private static final String ARG_RELATED_SESSIONS = "related_sessions";
    private static final String ARG_PHOTOS = "allRelatedPhotos";
    private static final String ARG_LAYOUT_POSITION = "recycler_layout_position";
    private static final String ARG_SESSION_PHOTO_PATH = "imagePath";
    private static final String ARG_GAME_STATE = "game_state";


    /**
     * Request code given to the reminder dialog as its target-fragment code. onActivityResult
     * matches it to read the dialog's CREATED_OR_UPDATED extra.
     */
    private static final int LEGACY_REMINDERS_DETAIL_REQ_CODE = 9001;


    // Saved fields
    private SessionDetailMainSection relatedMainData;
    private ExpandableText descriptionData;
    private List<Tag> relatedTags;
    private List<Presenter> relatedPresenters;
    private List<Survey> relatedPolls;
    private List<Survey> relatedSurveys;
    private List<SessionRow> relatedSubsessions;
    private List<SessionRow> relatedSessions;
    private DetailPhotosModel relatedPhotos;
    /**
     * Created fresh in onCreate when there is no saved state, otherwise taken from the bundle.
     * onStart reads it to decide whether to register the view-detail player action.
     */
    private GameState gameState;

    // Others fields
    private RecyclerViewListBindAdapter adapter;
    /**
     * Layout manager state captured in onPause and saved in the bundle. It is applied again once
     * the adapter is attached in onFinishFetchingAllRelatedObjects.
     */
    private Parcelable listState;
    /**
     * Image picked in the camera or gallery flow of onActivityResult. It is passed to the share
     * dialog in onResume and kept across recreation as a string.
     */
    private Uri imagePath = null;
    /**
     * Both observers are created and registered in onStart and released in onStop.
     */
    private ContentObserver contentObserver;
    private BroadcastReceiver broadcastReceiver;
    /**
     * Created only when the photos section is added. While it is null, setLoading and
     * populatePhotos calls are skipped.
     */
    private SessionPhotoDataBinder photoDataBinder;
    /**
     * The most recent fetcher started by fetchUserGeneratedPhotos. onStop removes this fragment
     * from its watchers so a late result does not reach a stopped fragment.
     */
    private SessionUserPhotosFetcher photosFetcher;
    private RecyclerView recyclerView;
    /**
     * Set in onActivityResult and cleared in onResume, which opens the share dialog. The result
     * arrives before the fragment resumes, so the dialog is deferred until then.
     */
    private boolean launchPhotoSharingDialog;
    /**
     * Runs the asynchronous bookmark toggle for handleToggleBookmark.
     */
    private BookmarkHelper bookmarkHelper;

    /**
     * Both live Q&A binders exist only when the live_qa feature was enabled at build time.
     * loadLiveQaState fills in the state and sets the header text.
     */
    private LiveQADataBinder liveQaDataBinder;
    private SectionHeaderDataBinder liveQASectionHeaderBinder;


    @Override
    public void onSaveInstanceState(Bundle outState) {
        // A list that is null is saved as a null array, so onCreate leaves the field null and
        // buildOtherObjects rebuilds that section. An empty list is saved as an empty array and is
        // kept as an empty section.
        super.onSaveInstanceState(outState);

        outState.putParcelable(ARG_SESSION_DETAIL_MAIN_DATA, relatedMainData);
        outState.putParcelable(ARG_SESSION_DESCRIPTION, descriptionData);

        // For example, three related tags become a Tag[3], and each element's type is restored by
        // SyncObject.restoreObjectFromParcelableArray with Tag.class.
        outState.putParcelableArray(ARG_SESSION_TAGS, (relatedTags == null ? null : relatedTags.toArray(new Tag[relatedTags.size()])));
        outState.putParcelableArray(ARG_SESSION_PRESENTERS, (relatedPresenters == null ? null : relatedPresenters.toArray(new Presenter[relatedPresenters.size()])));
        outState.putParcelableArray(ARG_POLLS, (relatedPolls == null ? null : relatedPolls.toArray(new Survey[relatedPolls.size()])));
        outState.putParcelableArray(ARG_SURVEYS, (relatedSurveys == null ? null : relatedSurveys.toArray(new Survey[relatedSurveys.size()])));
        outState.putParcelableArray(ARG_SUBSESSIONS, (relatedSubsessions == null ? null : relatedSubsessions.toArray(new SessionRow[relatedSubsessions.size()])));
        outState.putParcelableArray(ARG_RELATED_SESSIONS, (relatedSessions == null ? null : relatedSessions.toArray(new SessionRow[relatedSessions.size()])));
        // This can be null if onPause never ran while the list was attached. In that case no
        // scroll position is restored.
        outState.putParcelable(ARG_LAYOUT_POSITION, listState);
        if (imagePath != null) {
            outState.putString(ARG_SESSION_PHOTO_PATH, imagePath.toString());
        }
        // The photo model is saved whole, so its planner-loaded and user-loaded states survive
        // recreation and decide whether either set is fetched again.
        outState.putParcelable(ARG_PHOTOS, relatedPhotos);

        // The register flag is cleared before saving, so the restored copy carries it as false
        // into the next onStart check.
        gameState.setRegisterPlayerAction(false);
        outState.putParcelable(ARG_GAME_STATE, gameState);
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The bookmark helper is made on every create. Everything else is restored only when a
        // bundle exists.
        super.onCreate(savedInstanceState);
        bookmarkHelper = new BookmarkHelper();
        if (savedInstanceState != null) {
            listState = savedInstanceState.getParcelable(ARG_LAYOUT_POSITION);
            relatedMainData = savedInstanceState.getParcelable(ARG_SESSION_DETAIL_MAIN_DATA);
            descriptionData = savedInstanceState.getParcelable(ARG_SESSION_DESCRIPTION);
            relatedPhotos = savedInstanceState.getParcelable(ARG_PHOTOS);

            Parcelable[] presentersArray = savedInstanceState.getParcelableArray(ARG_SESSION_PRESENTERS);
            if (presentersArray != null) {
                // Each array key is optional. When a key is missing or null, the matching field
                // keeps its null value and is rebuilt later.
                relatedPresenters = SyncObject.restoreObjectFromParcelableArray(presentersArray, Presenter.class);
            }

            Parcelable[] pollsArray = savedInstanceState.getParcelableArray(ARG_POLLS);
            if (pollsArray != null) {
                relatedPolls = SyncObject.restoreObjectFromParcelableArray(pollsArray, Survey.class);
            }

            Parcelable[] surveysArray = savedInstanceState.getParcelableArray(ARG_SURVEYS);
            if (surveysArray != null) {
                relatedSurveys = SyncObject.restoreObjectFromParcelableArray(surveysArray, Survey.class);
            }

            Parcelable[] subsessions = savedInstanceState.getParcelableArray(ARG_SUBSESSIONS);
            if (subsessions != null) {
                relatedSubsessions = SyncObject.restoreObjectFromParcelableArray(subsessions, SessionRow.class);
            }
            Parcelable[] relatedSessionsArray = savedInstanceState.getParcelableArray(ARG_RELATED_SESSIONS);
            if (relatedSessionsArray != null) {
                relatedSessions = SyncObject.restoreObjectFromParcelableArray(relatedSessionsArray, SessionRow.class);
            }
            Parcelable[] sessionTags = savedInstanceState.getParcelableArray(ARG_SESSION_TAGS);
            if (sessionTags != null) {
                relatedTags = SyncObject.restoreObjectFromParcelableArray(sessionTags, Tag.class);
            }

            // The path was saved only when it was non-null, so its absence leaves imagePath null.
            if (savedInstanceState.getString(ARG_SESSION_PHOTO_PATH) != null) {
                imagePath = Uri.parse(savedInstanceState.getString(ARG_SESSION_PHOTO_PATH));
            }
            gameState = savedInstanceState.getParcelable(ARG_GAME_STATE);
        }

        // Without saved state the game state is new, and it decides by its own defaults whether
        // onStart registers the view action.
        if (savedInstanceState == null) {
            gameState = new GameState();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The inflated layout holds the recycler view and the progress bar that
        // onFinishFetchingAllRelatedObjects looks up.
        return inflater.inflate(R.layout.view_detail_main_list, container, false);
    }

    @Override
    public void onPause() {
        // State is captured only when the list has been attached. Otherwise listState keeps its
        // earlier value, which may come from the bundle.
        super.onPause();
        // saves RecyclerView state
        if (recyclerView != null) {
            listState = recyclerView.getLayoutManager().onSaveInstanceState();
        }
    }

    @Override
    protected void onFinishFetchingAllRelatedObjects() {
        // It returns early when the view is gone, so the adapter is never attached to a destroyed
        // view.
        super.onFinishFetchingAllRelatedObjects();
        View v = getView();
        if (v == null) {
            return;
        }

        // Let adapter handled most of the display logic
        recyclerView = (RecyclerView) v.findViewById(R.id.view_detail_main_recyclerview);
        RecyclerView.ItemAnimator itemAnimator = recyclerView.getItemAnimator();
        // With change animations off, the notifyItemChanged(0) calls made after schedule, bookmark
        // or reminder changes rebind the header in place.
        if (itemAnimator instanceof SimpleItemAnimator) {
            // We don't want to see flashes if/when we change Schedule state
            ((SimpleItemAnimator) itemAnimator).setSupportsChangeAnimations(false);
        }
        // The layout manager must be set before onRestoreInstanceState, because the saved state is
        // applied to whichever manager the list holds at that moment.
        recyclerView.setLayoutManager(new SnappingLinearLayoutManager(getActivity()));
        recyclerView.setAdapter(adapter);
        recyclerView.setVisibility(View.VISIBLE);
        // Restores RecyclerView state
        if (listState != null) {
            recyclerView.getLayoutManager().onRestoreInstanceState(listState);
        }
        ProgressBar progressBar = (ProgressBar) v.findViewById(R.id.view_detail_main_progressbar);
        // The progress bar is hidden only after the list is visible and its position restored.
        progressBar.setVisibility(View.GONE);

        // This is guarded by the same feature flag that created the live Q&A binders, so the
        // response always has binders to update when they exist.
        if (ApplicationSettings.isFeatureEnabled("live_qa")) {
            loadLiveQaState();
        }

        if (getDataModel() != null) {
            // Passing false lets already loaded user photos be shown from the model without a
            // network request.
            fetchUserGeneratedPhotos(false);
        }
    }

    @SuppressWarnings("deprecation")
    protected void buildOtherObjects(Bundle savedInstanceState) {
        // Binders are added in display order. The main section goes first, and the banners are
        // later inserted at index 1, directly below it.
        super.buildOtherObjects(savedInstanceState);
        if (getDataModel() == null) {
            return;
        }

        List<RecyclerViewDataBinder> dataBinders = new ArrayList<>();
        RecyclerViewListBindAdapter adapter = new RecyclerViewListBindAdapter();
        // Localization helper keyed by the lowercase simple class name ("session"). It is handed
        // to the tag binder.
        LocalizationResIdHelper resHelper = new LocalizationResIdHelper(Session.class.getSimpleName().toLowerCase(Locale.US));

        Event openEvent = Event.getSelectedEvent();

        // A restored main section is reused. Its callback and bookmark flag are set on every
        // build, whether the section is restored or new, so the section points at this fragment
        // and reflects the current bookmark store.
        if (relatedMainData == null) {
            relatedMainData = buildMainSection();
        }
        relatedMainData.setSessionDetailMainCallback(this);
        relatedMainData.setIsBookmarked(Bookmark.isBookmark(getTableName(), getOid()));

        AvailableAction scheduleAction;
        boolean scheduleButtonIsDisabled;

        // determine the current scheduling action to present

        ScheduleItem scheduleItem = ScheduleItem.scheduleItemForActivity(getDataModel());
        scheduleAction = AvailableAction.ADD_TO_SCHEDULE;

        if (scheduleItem != null) {
            scheduleAction = AvailableAction.REMOVE_FROM_SCHEDULE;

            if (ScheduleItem.RegistrationStatus.pending_registration.name().equals(scheduleItem.getRegistrationStatus())) {
                scheduleAction = AvailableAction.ADD_TO_SCHEDULE;
            }
        }

        // This starts from the section's own enabled flag, so a disabled button carried in a
        // restored section stays disabled.
        scheduleButtonIsDisabled = !relatedMainData.isScheduleButtonEnabled();

        if (scheduleItem != null && (ScheduleItem.RegistrationStatus.pending_registration.name().equals(scheduleItem.getRegistrationStatus())
                || ScheduleItem.RegistrationStatus.pending_unregistration.name().equals(scheduleItem.getRegistrationStatus()))) {
            scheduleButtonIsDisabled = true;
        }

        // The capacity code is computed against the candidate action and the disabled flag.
        // isSchedulingEnabled may then replace the action with NO_AVAILABLE_ACTION.
        int capacityStatusCode = getDataModel().getCapacityStatus(scheduleAction == AvailableAction.REMOVE_FROM_SCHEDULE, scheduleButtonIsDisabled, openEvent.getSessionCapacityIntegrationEnabled(), User.getInstance());
        scheduleAction = Session.isSchedulingEnabled(openEvent.isSessionSchedulingEnabled(),capacityStatusCode) ? scheduleAction : AvailableAction.NO_AVAILABLE_ACTION;

        relatedMainData.setAvailableScheduleAction(scheduleAction);
        relatedMainData.setIsScheduleButtonEnabled(!scheduleButtonIsDisabled);
        relatedMainData.setCapacityStatus(capacityStatusCode);

        // As binder 0, the main section sits at adapter row 0. Every notifyItemChanged(0) in this
        // class relies on that position.
        SessionMainSectionDataBinder mainSectionBinder = new SessionMainSectionDataBinder(adapter, this, relatedMainData);

        dataBinders.add(mainSectionBinder);

        // The live Q&A header starts empty; its title is set once the live Q&A state is loaded
        if (ApplicationSettings.isFeatureEnabled("live_qa")) {
            // The header text starts empty and the Q&A binder starts with a null state until
            // loadLiveQaState succeeds and the state is enabled.
            liveQASectionHeaderBinder = new SectionHeaderDataBinder(adapter, "");
            dataBinders.add(liveQASectionHeaderBinder);
            liveQaDataBinder = new LiveQADataBinder(adapter, getOid(), null);
            dataBinders.add(liveQaDataBinder);
        }

        if (descriptionData == null) {
            String description = getDataModel().getSessionDescription();
            descriptionData = new ExpandableText(description);
        }
        // The header and text pair is added only for non-empty text. A null or empty description
        // gives no section.
        if (!TextUtils.isEmpty(descriptionData.getText())) {
            dataBinders.add(new SectionHeaderDataBinder(adapter, getString(R.string.session_detail_description_title)));
            dataBinders.add(new DescriptiveTextDataBinder(adapter, descriptionData));
        }

        if (relatedPresenters == null) {
            relatedPresenters = buildPresenters();
        }
        // An empty presenter list leaves the section out. The same null-means-rebuild and
        // empty-means-omit rule holds for polls, surveys, subsessions and related sessions below.
        if (!relatedPresenters.isEmpty()) {
            dataBinders.add(new SectionHeaderDataBinder(adapter, getString(R.string.session_detail_presenters_title)));
            dataBinders.add(new PresenterDataBinder(adapter, relatedPresenters));
        }

        if (relatedTags == null) {
            relatedTags = buildTags();
        }
        // Tag names are collected into a set that buildPolls and buildSurveys pass to
        // Survey.getRelatedSurveys to match surveys by tag. Tags with the same name count once.
        Set<String> tagNames = new HashSet<>(relatedTags.size());
        for (Tag tag : relatedTags) {
            tagNames.add(tag.getName());
        }

        if (relatedPolls == null) {
            relatedPolls = buildPolls(tagNames, openEvent);
        }

        if (!relatedPolls.isEmpty()) {
            SectionHeaderDataBinder headerDataBinder = new SectionHeaderDataBinder(adapter, getString(R.string.session_detail_live_polls_title));
            dataBinders.add(headerDataBinder);
            dataBinders.add(new SurveyPollDataBinder(adapter, relatedPolls, getDataModel()));
            String eventOid = (openEvent == null ? "" : openEvent.getOid());
            // The poll banner is given the session's start and end times, while the survey banner
            // below is given only the end time.
            final AlertBannerActions pollsBanner = new SurveyPollAlertBanner.Builder()
                    .eventOid(eventOid)
                    .sessionOid(getDataModel().getOid())
                    .startDateTime(getDataModel().getStartDatetime())
                    .endDateTime(getDataModel().getEndDatetime())
                    .type(0).build();

            // The banner goes in at index 1, just below the main section. If the survey banner is
            // also inserted later, it takes index 1 and pushes this one down one place.
            if (pollsBanner.shouldDisplay()) {
                dataBinders.add(1, new AlertBannerDataBinder(adapter, getString(R.string.session_detail_live_polls_call_to_action), new AlertBannerCallback() {
                    @Override
                    public void onBannerClick() {
                        // This reads the adapter field rather than the local adapter. Clicks
                        // happen after buildOtherObjects has stored the adapter, and the position
                        // is that of the poll header's first row.
                        int position = SessionDetailFragment.this.adapter.getPosition(headerDataBinder, 0);
                        recyclerView.smoothScrollToPosition(position);

                        AnalyticsEngine.logEventAlertAction(TrackedParameterValue.ALERT_POLL, TrackedParameterValue.ALERT_TAPPED_ACTION, getOid(), getTableName());
                    }

                    @Override
                    public void onDismiss() {
                        // The banner model is told about the dismissal before the analytics event
                        // is logged.
                        pollsBanner.dismiss();
                        AnalyticsEngine.logEventAlertAction(TrackedParameterValue.ALERT_POLL, TrackedParameterValue.ALERT_DISMISSED_ACTION, getOid(), getTableName());
                    }
                }));
            }
        }

        if (relatedSurveys == null) {
            relatedSurveys = buildSurveys(tagNames, openEvent);
        }
        // This mirrors the poll block with the survey strings, binder list and analytics value.
        // Its banner has no start time.
        if (!relatedSurveys.isEmpty()) {
            SectionHeaderDataBinder headerDataBinder = new SectionHeaderDataBinder(adapter, getString(R.string.session_detail_surveys_title));
            dataBinders.add(headerDataBinder);
            dataBinders.add(new SurveyPollDataBinder(adapter, relatedSurveys, getDataModel()));

            String eventOid = (openEvent == null ? "" : openEvent.getOid());
            final AlertBannerActions surveysBanner = new SurveyPollAlertBanner.Builder()
                    .eventOid(eventOid)
                    .sessionOid(getDataModel().getOid())
                    .endDateTime(getDataModel().getEndDatetime())
                    .type(1).build();

            if (surveysBanner.shouldDisplay()) {
                dataBinders.add(1, new AlertBannerDataBinder(adapter, getString(R.string.session_detail_surveys_call_to_action), new AlertBannerCallback() {
                    @Override
                    public void onBannerClick() {
                        int position = SessionDetailFragment.this.adapter.getPosition(headerDataBinder, 0);
                        recyclerView.smoothScrollToPosition(position);

                        AnalyticsEngine.logEventAlertAction(TrackedParameterValue.ALERT_SURVEY, TrackedParameterValue.ALERT_TAPPED_ACTION, getOid(), getTableName());
                    }

                    @Override
                    public void onDismiss() {
                        surveysBanner.dismiss();
                        AnalyticsEngine.logEventAlertAction(TrackedParameterValue.ALERT_SURVEY, TrackedParameterValue.ALERT_DISMISSED_ACTION, getOid(), getTableName());
                    }
                }));
            }
        }

        if (relatedSubsessions == null) {
            relatedSubsessions = buildSubsessions();
        }
        if (!relatedSubsessions.isEmpty()) {
            dataBinders.add(new SectionHeaderDataBinder(adapter, getString(R.string.session_detail_subsessions_title)));
            dataBinders.add(new SessionRowDataBinder(adapter, relatedSubsessions));
        }

        // Build Photos
        if (relatedPhotos == null || relatedPhotos.isPlannerPhotosLoaded() == false) {
            if (relatedPhotos == null) {
                relatedPhotos = new DetailPhotosModel();
            }

            relatedPhotos.setPlannerCreatedPhotos(buildPlannerCreatedPhotos());
        }

        // The callback is set on every build, so a restored photo model also points at this
        // fragment.
        relatedPhotos.setSessionDetailMainCallback(this);

        // The section appears when planner photos exist, or when social sharing and My Stuff are
        // both enabled even with no planner photos.
        if (relatedPhotos.plannerPhotosCount() > 0 || (isSocialSharingEnabledForEvent() && new OpenedEvent().isMyStuffEnabled())) {
            dataBinders.add(new SectionHeaderDataBinder(adapter, getString(R.string.session_detail_photos_title)));
            photoDataBinder = new SessionPhotoDataBinder(adapter, relatedPhotos, "activities", getOid(), getActivity());
            dataBinders.add(photoDataBinder);
        }

        if (relatedSessions == null) {
            relatedSessions = buildRelatedActivities();
        }
        if (!relatedSessions.isEmpty()) {
            dataBinders.add(new SectionHeaderDataBinder(adapter, getString(R.string.session_detail_related_sessions_title)));
            dataBinders.add(new SessionRowDataBinder(adapter, relatedSessions));
        }

        // Documents are not saved in the bundle and are queried on every build.
        List<Asset> documentsAssets = buildDocuments();
        if (!documentsAssets.isEmpty()) {
            dataBinders.add(new SectionHeaderDataBinder(adapter, getString(R.string.session_detail_documents_title)));
            dataBinders.add(new DocsDataBinder(adapter, documentsAssets));
        }

        // The tag row has no section header and always comes last. The tag binder gets the URL
        // template from getSessionTagBaseUrl.
        if (relatedTags != null && !relatedTags.isEmpty()) {
            dataBinders.add(new TagDataBinder(adapter, relatedTags, getSessionTagBaseUrl(), getTableName(), resHelper));
        }

        adapter.addAllBinder(dataBinders);
        // The field is assigned only after every binder is added, so listeners that check it for
        // null never see a half-built list.
        this.adapter = adapter;
    }

    private void loadLiveQaState() {
        // The result arrives through the callback. Failures, non-200 statuses and non-string
        // bodies all return without changing the list, so the empty header stays.
        CompassHttpClient client = CompassHttpClient.getInstance();

        final String url = getLiveQaStateUrl();
        client.get(url, new HttpClientResultCallback() {
            @Override
            public void didStartRequest() {
            }

            @Override
            public void didFinishRequest(int statusCode, HttpHeaders headers, Object response) {
                if (statusCode != HttpURLConnection.HTTP_OK || !(response instanceof String)) {
                    return;
                }

                try {
                    // isAdded is checked first because getString below needs the fragment to still
                    // be attached.
                    if (SessionDetailFragment.this.isAdded()) {
                        // Create a json object from response
                        JSONObject jsonObject = new JSONObject((String) response);
                        // Create a new state from json object
                        SessionLiveQAState qaState = new SessionLiveQAState(jsonObject);

                        // The Q&A section gets its title only when the parsed state is enabled.
                        // Otherwise the header keeps its empty text.
                        if (liveQaDataBinder != null && qaState.isEnabled()) {
                            liveQaDataBinder.updateLiveQaState(qaState);
                            liveQASectionHeaderBinder.setText(getString(R.string.session_detail_live_q_a_title));
                            // A full refresh is used because both the header text and the Q&A rows
                            // change.
                            adapter.notifyDataSetChanged();
                        }
                    }
                } catch (JSONException e) {
                    // we can ignore this as we'll just not add the QA
                    CCLogger.error(TAG, "loadLiveQaState", "Unable to get json", e);
                } catch (IllegalStateException e) {
                    // this can happen if the activity is destroyed by the time the fragment hasn't been added
                    CCLogger.warn(TAG, "loadLiveQaState", "Activity might be destroyed - " + e.getMessage());
                }
            }

            @Override
            public void didFinishWithError(HubError error) {
            }
        });
    }

    private String getLiveQaStateUrl() {
        // The path is built from the live Q&A state endpoint with the session oid appended.
        CompassUriBuilder uriBuilder = new CompassUriBuilder(CompassUriBuilder.UrlType.V3_LIVE_QA_STATE);
        uriBuilder.appendPath(getOid());

        // if the user is logged in, send the access token
        if (!TextUtils.isEmpty(AuthenticationHelper.getLocalAccessToken()))
        {
            uriBuilder.appendAccessToken();
        }
        return uriBuilder.toString();
    }

    @SuppressWarnings("deprecation")
    private String getSessionTagBaseUrl() {
        Event event = Event.getSelectedEvent();
        // The activities template needs an open event, the app-level feature flag and the event's
        // UPDATED_SCHEDULE_FORMAT feature together. Any other case gets the multilevel list
        // template.
        if (event != null && ApplicationSettings.isFeatureEnabled("updated_schedule_format") && event.featureEnabled(Event.Feature.UPDATED_SCHEDULE_FORMAT)) {
            return "nx://activities/?tag_oid=%s&queryPageSize=20";
        }
        return "nx://multilevelList/?listName=ScheduleByTopic&listLevel=2&tag_oid=%s&queryPageSize=20";
    }

    @Override
    protected String getDetailContentTitle() {
        // Returns null when no data model is loaded.
        return (getDataModel() != null) ? getDataModel().getName() : null;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any result other than RESULT_OK is ignored for every request code.
        if (resultCode != Activity.RESULT_OK) {
            return;
        }

        switch (requestCode) {
            // Request 100 matches the camera launch in bottomButtonClicked case 4. The flag and
            // path set here are consumed by onResume.
            case 100:
                if (getActivity() != null) {
                    // This is the photo sharing chain; the flag will trigger the fragment to kick it off
                    launchPhotoSharingDialog = true;

                    // if data is not null, an image was selected from the gallery
                    if (data != null && data.getData() != null) {
                        imagePath = Uri.parse(BitmapTransformer.getPathForGalleryImage(getActivity(), data.getData()));
                    } else {
                        imagePath = CameraHandler.getImage(getActivity(), resultCode, data);
                    }
                }
                break;
            case 555:
                // The snackbar needs a view to attach to, so nothing is shown once the view is
                // gone.
                if (getView() != null) {
                    Snackbar.make(getView(), R.string.live_q_a_question_submitted, Snackbar.LENGTH_SHORT).show();
                }
                break;
            case LEGACY_REMINDERS_DETAIL_REQ_CODE:
                // Check reminder status and update view
                if (getView() != null) {
                    // The extra defaults to false when absent, which marks the header as having no
                    // reminder.
                    boolean isReminderCreated = data.getBooleanExtra("CREATED_OR_UPDATED", false);

                    if (relatedMainData != null) {
                        // update the view
                        relatedMainData.setHasReminder(isReminderCreated);
                        if (adapter != null) {
                            // Row 0 is the main section, so only the header is redrawn.
                            adapter.notifyItemChanged(0);
                        }
                    }
                }
                break;
        }
    }


    @Override
    public void onStart() {
        super.onStart();

        // Registration happens on every start and is paired with the unregister in onStop.
        registerBroadcastReceiverAndContentObserver();

        // The view action is registered only while the game state allows it and the host is a
        // GuideActivity.
        if (gameState.shouldRegisterPlayerAction() && getActivity() instanceof GuideActivity) {
            ((GuideActivity) getActivity()).registerPlayerAction(PlayerAction.TriggerName.VIEW_SESSION_DETAIL);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // This is the photo sharing chain; the flag is used to trigger the fragment
        if (launchPhotoSharingDialog) {
            // The flag is cleared before the dialog opens, so a later resume does not show it
            // again.
            launchPhotoSharingDialog = false;
            showPhotoShareDialog(imagePath);
        }
    }

    private void showPhotoShareDialog(Uri uri) {
        // The shared item describes a photo share for this session's table and oid. It is handed
        // to the inherited share dialog.
        SharedItem dialogSharedItem = new SharedItem();
        dialogSharedItem.setEntityTableName(getTableName());
        dialogSharedItem.setEntityOid(getOid());
        dialogSharedItem.setShareType(CompassItem.ShareType.PHOTO);
        dialogSharedItem.setImagePath(uri);

        showShareDialog(dialogSharedItem);
    }

    @Override
    public void onStop() {
        super.onStop();

        // After this, broadcasts and data changes no longer refresh the list until the next
        // onStart.
        unregisterBroadcastReceiverAndContentObserver();

        //if for some reason we are in the middle of loading this, remove ourselves as a watcher
        if (photosFetcher != null) {
            photosFetcher.removeWatcher(this);
        }
    }

    private SessionDetailMainSection buildMainSection() {
        // Track and parent session are looked up by oid. When a lookup finds nothing, its name,
        // colour or parent name is null in the section.
        Asset mainImageAsset = getDataModel().imageMainAsset();
        Track track = Track.findFirstByOid(Track.class, getDataModel().getTrackOid());
        Session parentSession = SyncObject.findFirstByOid(Session.class, getDataModel().getParentSessionOid());
        // The time text uses the selected event's time zone. The reminder and bookmark flags come
        // from their stores at build time.
        return new SessionDetailMainSection.Builder().oid(getDataModel().getOid()).tableName(getTableName())
                .sessionName(getDataModel().getName()).time(DateUtility.formatDisplayableStartAndEndDate(
                        getDataModel().getStartDatetime(), getDataModel().getEndDatetime(), Event.getSelectedEventTimeZone(), true))
                .imageUrl(mainImageAsset != null ? mainImageAsset.getAssetUrl() : null).locationName(getDataModel().getLocationName())
                .locationOid(getDataModel().getLocationOid()).parentName(parentSession != null ? parentSession.getName() : null)
                .parentOid(getDataModel().getParentSessionOid()).trackName(track != null ? track.getName() : null)
                .trackColor(track != null ? track.getColor() : null).codeName(getDataModel().getSessionCode())
                .iconName(getDataModel().getIconName()).isSubsession(Session.isSubsession(getDataModel()))
                .hasSubsessions(Session.hasSubsessions(getDataModel())).hasReminder(Reminder.reminderExistsFor(getDataModel()))
                .isBookmarked(Bookmark.isBookmark(getTableName(), getOid())).build();
    }

    private List<Presenter> buildPresenters() {
        // Presenters are looked up by the session oid.
        return Presenter.getPresentersForActivityWithRelatedItems(getDataModel().getOid());
    }

    private List<Survey> buildPolls(Set<String> activityTags, Event event) {
        // Returns an empty list when the event lacks the POLL feature, which leaves the poll
        // section out.
        if(!event.featureEnabled(Event.Feature.POLL)) {
            return Collections.emptyList();
        }
        return Survey.getRelatedSurveys(getDataModel(), activityTags, Survey.SurveyType.POLLING);
    }

    private List<Survey> buildSurveys(Set<String> activityTags, Event event) {
        // Returns an empty list when the event lacks the SURVEY feature, which leaves the survey
        // section out.
        if(!event.featureEnabled(Event.Feature.SURVEY)) {
            return Collections.emptyList();
        }
        return Survey.getRelatedSurveys(getDataModel(), activityTags, Survey.SurveyType.STANDARD);
    }

    private List<SessionRow> buildSubsessions() {
        // Subsessions and related sessions below both come from SessionRow.getSessions with a
        // different type for the same session oid.
        return SessionRow.getSessions(SessionRow.SessionType.SUBSESSION, getDataModel().getOid());
    }

    private List<SessionRow> buildRelatedActivities() {
        return SessionRow.getSessions(SessionRow.SessionType.RELATED, getDataModel().getOid());
    }

    private List<Asset> buildPlannerCreatedPhotos() {
        // Planner photos are the model's detail image assets.
        return getDataModel().imageDetailAssets();
    }

    private List<Asset> buildDocuments() {
        // Only assets of type DOCUMENT are kept. For example, a document asset followed by an
        // image asset yields a one-item list.
        List<Asset> documents = new ArrayList<>();
        List<Asset> allDocsAssets = getDataModel().documentAssets();
        for (Asset asset : allDocsAssets) {
            if ("DOCUMENT".equals(asset.getAssetType())) {
                documents.add(asset);
            }
        }
        return documents;
    }

    private List<Tag> buildTags() {
        // The order clause sorts tags by name, ascending and case-insensitive.
        return Tag.getRelatedTagsForEntity(getTableName(), getDataModel().getOid(), "name COLLATE NOCASE ASC");
    }

    private void registerBroadcastReceiverAndContentObserver() {
        // Only local broadcasts are received. Register and unregister both use the application
        // context's manager, so they reach the same registry.
        IntentFilter actionFilter = new IntentFilter();
        actionFilter.addAction("com.pelnenix.userAddedToAttendeeList");
        actionFilter.addAction("com.pelnenix.messagingChange");
        actionFilter.addAction("com.pelnenix.userUpdated");
        actionFilter.addAction("com.pelnenix.userChanged");
        actionFilter.addAction("com.pelnenix.photo.shareFinished");
        actionFilter.addAction("com.pelnenix.schedule.scheduleItemsChanged");

        broadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {

                Event openEvent = Event.getSelectedEvent();

                switch (intent.getAction()) {
                    // These three actions only force a full rebind, with no change to the model.
                    case "com.pelnenix.userAddedToAttendeeList":
                    case "com.pelnenix.messagingChange":
                    case "com.pelnenix.userUpdated":
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                        break;
                    case "com.pelnenix.userChanged":
                        // Clearing the one-time flag for the open event lets the offline photos
                        // dialog appear again for the new user.
                        if (openEvent != null) {
                            PreferencesHelper.setBooleanUserOneTimePreferenceForEvent(openEvent.getOid(), "photosDialog", false);
                        }
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                        break;
                    case "com.pelnenix.photo.shareFinished":
                        // Passing true skips the cached-photo shortcut and refetches user photos,
                        // so a newly shared photo shows up.
                        fetchUserGeneratedPhotos(true);
                        break;
                    case "com.pelnenix.schedule.scheduleItemsChanged":
                        String changeType = intent.getStringExtra("changeType");
                        String changedOid = intent.getStringExtra("changedOid");

                        // only handle the broadcast if it is relevant (i.e. is about this activity being modified)
                        if ((changedOid.equals(getDataModel() == null ? null : getDataModel().getOid()))) {
                            AvailableAction newAction = null;
                            boolean disableScheduleButton = false;

                            // The mappings are: added gives REMOVE and removed gives ADD, unless
                            // the session state is "full". Pending disables the button and keeps
                            // the action. Full gives NO_AVAILABLE_ACTION and marks the model full,
                            // so later added or removed messages leave the action alone. Unknown
                            // types re-enable the button and keep the action.
                            switch (changeType) {
                                case "sessionsAdded":
                                    // send a message to the view to reset it with the new action
                                    if (!"full".equals(getDataModel().getSessionState())) {
                                        newAction = AvailableAction.REMOVE_FROM_SCHEDULE;
                                    }
                                    break;
                                case "sessionsRemoved":
                                    // send a message to the view to reset it with the new action
                                    if (!"full".equals(getDataModel().getSessionState())) {
                                        newAction = AvailableAction.ADD_TO_SCHEDULE;
                                    }
                                    break;
                                case "sessionsPending":
                                    disableScheduleButton = true;
                                    break;

                                case "sessionsFull":
                                    // send a message to the view to disable the schedule button
                                    newAction = AvailableAction.NO_AVAILABLE_ACTION;
                                    // update the model
                                    getDataModel().setSessionState("full");
                                    break;
                            }

                            // A null action keeps the action already shown.
                            if (newAction != null) {
                                relatedMainData.setAvailableScheduleAction(newAction);
                            }

                            // Both full statuses count here. The check must read the status
                            // before it is recomputed below.
                            boolean previouslyWasFullCapacity = (relatedMainData.getCapacityStatus() == Session.CAPACITY_FULL || relatedMainData.getCapacityStatus() == Session.CAPACITY_FULL_BY_STATE);
                            // Example: with a full capacity status and a sessionsRemoved message,
                            // the refresh is delayed. With a sessionsPending message it is
                            // immediate.
                            boolean notificationDelayRequired = previouslyWasFullCapacity && !disableScheduleButton;

                            relatedMainData.setIsScheduleButtonEnabled(!disableScheduleButton);

                            // refetch session capacity
                            boolean sessionCapIntegrationEnabled = openEvent != null ? openEvent.getSessionCapacityIntegrationEnabled() : false;
                            // The scheduled-by-user argument is read from the action after this
                            // message's change is applied.
                            boolean userHasSessionScheduled = relatedMainData.getAvailableScheduleAction() == AvailableAction.REMOVE_FROM_SCHEDULE;
                            int capacityCode = getDataModel().getCapacityStatus(userHasSessionScheduled,
                                                                                                   disableScheduleButton,
                                                                                                   sessionCapIntegrationEnabled,
                                                                                                   User.getInstance());
                            relatedMainData.setCapacityStatus(capacityCode);

                            if(notificationDelayRequired){
                                // moving away from full capacity, so the notification is delayed a bit
                                ThreadUtil.runOnMainThreadDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        adapter.notifyItemChanged(0);
                                    }
                                }, 700);
                            }else{
                                // no notification delay required, just make sure we notify the change normally
                                adapter.notifyItemChanged(0);
                            }
                        }
                        break;

                }
            }
        };

        // Paired with the unregister in unregisterBroadcastReceiverAndContentObserver, which uses
        // the same application context.
        LocalBroadcastManager.getInstance(ApplicationDelegate.getContext()).registerReceiver(broadcastReceiver, actionFilter);


        // onChange runs on the main thread, whichever thread the change is notified on (a sync's
        // own thread). The observer only tells the adapter to refresh.
        contentObserver = new ContentObserver(new Handler(Looper.getMainLooper())) {
            @Override
            public void onChange(boolean selfChange) {
                // The one-argument form forwards to the two-argument one, so both notification
                // paths refresh the list.
                onChange(selfChange, null);
            }

            @Override
            public void onChange(boolean selfChange, Uri uri) {
                //if our adapter is null it means this fragment hasn't finished being created yet, so just don't worry about it
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        };

        Event openEvent = Event.getSelectedEvent();
        // The observer watches only the open event's URI itself (descendants flag false) and is
        // skipped when there is no event or the URI is empty.
        if (openEvent != null && contentObserver != null) {
            Uri uri = AppContentProvider.getEventUri(openEvent);
            if (uri != null && !TextUtils.isEmpty(uri.toString())) {
                getActivity().getContentResolver().registerContentObserver(uri, false, contentObserver);
            }
        }
    }

    private void unregisterBroadcastReceiverAndContentObserver() {
        // The receiver field is nulled so a second call skips the unregister. The content observer
        // is unregistered on every call.
        if (broadcastReceiver != null) {
            LocalBroadcastManager.getInstance(ApplicationDelegate.getContext()).unregisterReceiver(broadcastReceiver);
            broadcastReceiver = null;
        }

        getActivity().getContentResolver().unregisterContentObserver(contentObserver);
    }

    private void fetchUserGeneratedPhotos(boolean shouldNotifyUserPhotosLoaded) {
        // If the user photos were already loaded and no refresh is requested, just show them
        if (!shouldNotifyUserPhotosLoaded && relatedPhotos.isUserPhotosLoaded()) {
            populatePhotos();
            return;
        }

        // Check to see if we can fetch
        if (!NetworkAvailabilityCheck.isNetworkAvailable()) {
            Event openEvent = Event.getSelectedEvent();
            // If there are photos to show, but the user hasn't been told they can't fetch, show a dialog
            if (relatedPhotos.plannerPhotosCount() > 0 && getActivity() != null && openEvent != null
                    && !PreferencesHelper.getBooleanUserOneTimePreferenceForEvent(openEvent.getOid(), "photosDialog")) {
                SimpleAlertDialogBuilder.showSingleButtonDialog(getActivity(),
                        R.string.universal_connection_failure, // Title
                        R.string.detail_user_photo_fetching_error_message, // Message
                        R.string.universal_ok); // Button text
                PreferencesHelper.setBooleanUserOneTimePreferenceForEvent(openEvent.getOid(), "photosDialog", true);
            }

            return;
        }

        // The loading indicator is turned off again by populatePhotos on every path that ends
        // below.
        if (photoDataBinder != null) {
            photoDataBinder.setLoading(true);
        }

        // If we are logged in and our event has social sharing enabled fetch photos
        if (AuthenticationHelper.isAuthenticated() && isSocialSharingEnabledForEvent()) {
            relatedPhotos.clearUserCreatedPhotos();
            photosFetcher = new SessionUserPhotosFetcher();
            photosFetcher.addWatcher(this);
            photosFetcher.fetchPhotosFor(getOid());
        } else {
            populatePhotos();
        }
    }

    @Override
    protected String getTableName() {
        // The table name keys bookmarks, tags, sharing and analytics for this session.
        return "activities";
    }

    @Override
    Class getDataModelClass() {
        return Session.class;
    }

    @Override
    protected String setupTitleBarText() {
        // Returns null when there is no activity, and an empty title when there is no model.
        String title = null;
        if (getActivity() != null) {
            title = (getDataModel() != null) ? getDataModel().getName() : "";
            getActivity().setTitle(title);
        }
        return title;
    }

    @Override
    public void bottomButtonClicked(int idBottomButton) {
        boolean addTo = false;
        switch (idBottomButton) {
            case 0:
                if (!actionRedirected(SyncableAction.NOTE)) {
                    showDetailEditNotesFragment();
                }
                break;
            case 1:
                SessionDetailReminderDialogFrag detailReminderFragment = new SessionDetailReminderDialogFrag();
                // The target fragment and request code route the dialog's result back to
                // onActivityResult.
                detailReminderFragment.setTargetFragment(this, LEGACY_REMINDERS_DETAIL_REQ_CODE);
                detailReminderFragment.setRemindable(getDataModel());
                detailReminderFragment.show(getFragmentManager(), "SESSION_DETAIL_REMINDER_DIALOG_TAG");
                break;
            case 2:
                if (getDataModel() == null) {
                    return;
                }

                // The button is disabled as soon as it is tapped. A later schedule-items-changed
                // broadcast for this session sets its enabled state again.
                relatedMainData.setIsScheduleButtonEnabled(false);

                if (relatedMainData.getAvailableScheduleAction() == AvailableAction.ADD_TO_SCHEDULE && getActivity() instanceof GuideActivity) {
                    ((GuideActivity) getActivity()).registerPlayerAction(PlayerAction.TriggerName.ADD_SESSION);
                }

                // addTo is true only when the current action is ADD. Both REMOVE and
                // NO_AVAILABLE_ACTION send a remove request.
                if (relatedMainData.getAvailableScheduleAction() == AvailableAction.ADD_TO_SCHEDULE) {
                    addTo = true;
                }

                Event openEvent = Event.getSelectedEvent();

                if (openEvent != null) {
                    // The app-level session_capacity feature chooses between the capacity-aware
                    // request and the legacy one.
                    if (ApplicationSettings.isFeatureEnabled("session_capacity")) {
                        SessionRequirements.handleSessionSchedulingRequest(openEvent.getOid(), getDataModel(), addTo, TrackedParameterContext.ACTION_CONTEXT_DETAIL);
                    } else {
                        SessionRequirements.handleSessionSchedulingRequestLegacy(openEvent.getOid(), getDataModel(), addTo, TrackedParameterContext.ACTION_CONTEXT_DETAIL);
                    }
                }

                break;
            case 3:
                // Logged-out users see a login option dialog of type 0 unless the
                // loginToSyncBookmarks setting is enabled. If they ignore the dialog,
                // onOptionalLoginIgnored toggles the bookmark anyway.
                if (!AuthenticationHelper.isAuthenticated()
                        && !AppSetting.settingEnabledForKey("loginToSyncBookmarks")) {
                    showLoginOptionDialog("loginToSyncBookmarks", 0);
                } else {
                    handleToggleBookmark();
                }
                break;
            case 4:
                // The photo metric is logged before the redirect check, so it is counted even when
                // the action is redirected.
                AnalyticsEngine.logDetailPageMetrics(TrackedActionType.EVENT_PHOTO_TAKEN, getTableName(), getOid());
                if (!actionRedirected(SyncableAction.PHOTO)) {
                    CameraHandler.openCamera(getActivity(), new CameraHandler.CameraIntentListener() {
                        @Override
                        public void onIntentResolved(Intent intent) {
                            if (intent != null) {
                                // Request code 100 sends the result to the photo sharing branch of
                                // onActivityResult. A null intent starts nothing.
                                startActivityForResult(intent, 100);
                            }
                        }
                    });
                }
                break;
        }
    }

    @Override
    public void onOptionalLoginIgnored(AlertDialogFragment dialog) {
        // Dialogs without arguments are ignored.
        Bundle args = dialog.getArguments();
        if (args == null) {
            return;
        }

        // Bundle.getInt returns 0 for a missing key, so a dialog without a type is treated as the
        // bookmark dialog.
        int optionalLoginDialogType = args.getInt("optionalLoginDialogType");

        switch (optionalLoginDialogType) {
            case 0:
                handleToggleBookmark();
                break;
        }
    }

    private void handleToggleBookmark() {
        if (relatedMainData == null) {
            return;
        }
        // The toggle is optimistic. The header flag flips and row 0 is redrawn right after the
        // asynchronous request starts, without waiting for its result.
        boolean wasBookmarked = relatedMainData.isBookmarked();
        boolean isBecomingBookmarked = !wasBookmarked;
        bookmarkHelper.toggleBookmarkSingleAsync(getOid(), getTableName(), isBecomingBookmarked);
        relatedMainData.setIsBookmarked(isBecomingBookmarked);
        adapter.notifyItemChanged(0);
    }

    @Override
    public void photosFinishedDownloading(List<Asset> photos) {
        // A successful download clears the one-time offline flag, so a later offline fetch can
        // warn again.
        Event openEvent = Event.getSelectedEvent();
        if (openEvent != null) {
            PreferencesHelper.setBooleanUserOneTimePreferenceForEvent(openEvent.getOid(), "photosDialog", false);
        }

        // A photo model is created here if none exists, with the same callback buildOtherObjects
        // would set.
        if (relatedPhotos == null) {
            relatedPhotos = new DetailPhotosModel();
            relatedPhotos.setSessionDetailMainCallback(this);
        }

        relatedPhotos.setUserCreatedPhotos(photos);

        populatePhotos();
    }

    @Override
    public void photosFinishedDownloadingWithError(String error) {
        CCLogger.error(TAG, "photosFinishedDownloadingWithError", error);
        if (relatedPhotos == null) {
            relatedPhotos = new DetailPhotosModel();
            relatedPhotos.setSessionDetailMainCallback(this);
        } else {
            relatedPhotos.setUserCreatedPhotos(Collections.<Asset>emptyList());
        }

        populatePhotos();
    }

    private void populatePhotos() {
        // This does nothing when the photos section was not built. Otherwise it ends loading and
        // hands the binder the current model.
        if (photoDataBinder != null) {
            photoDataBinder.setLoading(false);
            photoDataBinder.setPhotos(relatedPhotos);
        }
    }
}
