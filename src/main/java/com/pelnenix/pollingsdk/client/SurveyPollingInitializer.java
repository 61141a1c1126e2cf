package com.pelnenix.pollingsdk.client;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.model.Survey;
import com.pelnenix.bearing.client.model.SurveyRespondentAccessToken;
import com.pelnenix.bearing.client.model.SyncObject;
import com.cvent.pollingsdk.PollingSDK;
import com.cvent.pollingsdk.StartOptions;
import com.cvent.pollingsdk.init.SurveyGroup;
import com.cvent.pollingsdk.init.SurveyStateUpdate;
import com.cvent.pollingsdk.init.UserProfile;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

/**
 * Single shared instance that owns at most one running SDK session and its matching broadcast
 * receiver.
 */
public class SurveyPollingInitializer {

    /**
     * Read once when the class loads, so the application context must already be set before the
     * class is first touched.
     */
    public static final String SURVEY_HOST_URL = ApplicationDelegate.getContext().getString(R.string.survey_polling_server);

    /** static reference to this singleton */
    private static SurveyPollingInitializer instance = new SurveyPollingInitializer();

    private static final String TAG = "SurveyPollingInitializer";

    /**
     * Event the SDK was last started for. It is null after stopPollingSDK, so the next initialize
     * always restarts.
     */
    private String eventOid;

    /**
     *  Singleton
     */
    private SurveyPollingInitializer() {}

    /**
     * @return the one and only instance of this class
     */
    public static SurveyPollingInitializer getInstance() {
        return instance;
    }

    /**
     * Initialize the Polling SDK, unless we've already done it.
     *
     * @param eventOid
     */
    public void initializePollingSDK(String eventOid) {
        // A null or empty oid is ignored and the SDK keeps whatever state it already had.
        if (TextUtils.isEmpty(eventOid)) {
            return;
        }

        // Skip only when the SDK is running for this same event. A different event, or a stopped
        // SDK, falls through to a restart.
        if (PollingSDK.initialized() && eventOid.equals(this.eventOid)) {
            return;
        }

        // Stop first so a session for a previous event is torn down before the new start.
        PollingSDK.stop();
        this.eventOid = eventOid;

        PollingSDK.start(new DefaultInitializer(eventOid));
        // Re-registered on every start. initBroadcastReceiver drops any earlier receiver first, so
        // at most one stays registered.
        initBroadcastReceiver();

        // if the event list has changed, we'll want to feed that through to the SDK and force that
        // to reload.
    }

    /**
     * stopPollingSDK clears eventOid, so the equality check in initializePollingSDK cannot
     * short-circuit and the same event is restarted. An empty oid leaves the SDK stopped.
     */
    public void forceInitializePollingSDK(String eventOid) {
        stopPollingSDK();
        initializePollingSDK(eventOid);
    }

    public void stopPollingSDK() {
        // Unregister before stopping so no broadcast can trigger a reinit during shutdown.
        unregisterBroadcastReceiver();

        PollingSDK.stop();
        this.eventOid = null;
    }

    /*
    Start associated Broadcast Receiver block
     */
    BroadcastReceiver receiver;

    private void initBroadcastReceiver() {
        // Ensure we don't register a new receiver if there's already one registered
        unregisterBroadcastReceiver();

        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();

                // The filter below admits only these two actions, so action always matches one of
                // the cases.
                switch (action) {
                    case "com.pelnenix.eventSurveyUpdated":
                        // the mobile survey data has changed.  Let's force reinit.
                        if (SurveyPollingInitializer.isAllowedSurveysChanged()) {
                            // Restarts for the currently selected event, whatever event the SDK
                            // was started for.
                            forceInitializePollingSDK(Event.getSelectedEventOid());
                        }
                        break;
                    case "com.pelnenix.didMigrateDb":
                        String eventOid = null;
                        Bundle bundle = intent.getExtras();
                        if (bundle != null) {
                            eventOid = intent.getExtras().getString("oid");
                        }
                        // Only a migration of the selected event's database triggers a reinit, and
                        // only when the survey id set changed.
                        if (eventOid != null && eventOid.equals(Event.getSelectedEventOid()) && SurveyPollingInitializer.isAllowedSurveysChanged()) {
                            forceInitializePollingSDK(eventOid);
                        }
                        break;
                }
            }
        };
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.pelnenix.didMigrateDb");
        filter.addAction("com.pelnenix.eventSurveyUpdated");

        LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(ApplicationDelegate.getContext());
        if (lbm != null) {
            lbm.registerReceiver(receiver, filter);
        }
    }

    private void unregisterBroadcastReceiver() {
        if (receiver != null) {
            LocalBroadcastManager.getInstance(ApplicationDelegate.getContext()).unregisterReceiver(receiver);
        }
    }

/*
End associated Broadcast Receiver block
 */

    /**
     * Compares the existing surveys in the SDK with the surveys read from the survey table.
     * @return true if the SDK is not initialized or its surveys differ from the ones in the table.
     */
    public static boolean isAllowedSurveysChanged() {
        // Compared as sets, so table order and duplicates are ignored. For example, table [5, 3,
        // 5] matches SDK keys {3, 5}.
        return !PollingSDK.initialized() || (!PollingSDK.getSurveyStates().keySet().equals(new HashSet<>(getAllowedSurveysFromTable())));
    }

    /**
     * Returns the survey ids of whatever's in the mobile survey table.
     * @return the Cvent survey ids, skipping surveys without one
     */
    public static List<Long> getAllowedSurveysFromTable() {
        List<Survey> surveys = SyncObject.findByCriteria(Survey.class, null);
        // A null query result yields an empty list, never null.
        List<Long> surveyIds = new ArrayList<>(surveys != null ? surveys.size() : 0);
        if (surveys != null) {
            for (Survey survey: surveys) {
                Long surveyId = survey.getCventSurveyId();
                if (surveyId != null) {
                    surveyIds.add(surveyId);
                }
            }
        }
        return surveyIds;
    }

    /**
     * Serves as the SDK's start options, survey group and state-update callback at once. The two
     * getters below return this.
     */
    public static class DefaultInitializer extends StartOptions implements SurveyGroup, SurveyStateUpdate {

        final String eventOid;

        public DefaultInitializer(String eventOid) {
            this.eventOid = eventOid;

            // Disable the SDK's scheduled background sync.
            setScheduleSync(false);
        }

        @Override
        public Context getContext() {
            return ApplicationDelegate.getContext();
        }

        @Override
        public URL getBasePath() {
            URL basePath = null;
            try {
                basePath = new URL(SURVEY_HOST_URL);
            } catch (MalformedURLException e) {
                // an invalid host URL yields a null base path
            }
            return basePath;
        }

        @Override
        public List<Long> getSurveyIds() {
            // Read fresh from the table on every call, so the SDK sees current table contents.
            return  getAllowedSurveysFromTable();
        }

        @Override
        public void updateSurveyState(Long survey, SurveyStateUpdate.SurveyStateEnum state) {
            // state changes are not persisted
        }

        @Override
        public String getRat() {
            String rat;
            // Uses the selected event, not the eventOid this initializer was built with.
            String eventOid = Event.getSelectedEventOid();
            // we don't support getting the RAT without a selected event
            if (eventOid == null) {
                rat = null;
            } else {
                rat = SurveyRespondentAccessToken.getRespondentAccessTokenForEvent(Event.getSelectedEventOid());
            }
                return rat;

        }

        @Override
        public UserProfile getUserProfile() {
            return null;
        }

        @Override
        public SurveyGroup getSurveyGroup() {
            return this;
        }

        @Override
        public SurveyStateUpdate getSurveyStateUpdateCallback() {
            return this;
        }

    }
}
