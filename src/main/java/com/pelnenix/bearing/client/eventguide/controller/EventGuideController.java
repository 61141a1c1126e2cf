/*
 * Hosts the guide for the selected event: on creation it starts the locked-content service,
 * unpacks maps once per event, starts poll polling and a sync, and puts the default home fragment
 * in the "centerFragment" slot. A URL and extras carried by the launching intent wait in urlAfter
 * and extrasAfter until onResume, where handleNextUrl opens them, or, if nothing was launched, the
 * access handler completes its last action. Between onStart and onStop the activity binds to the
 * locked-content service so isLocked can answer, and onDestroy stops the started service. While a
 * first-launch login prompt is shown, player actions are queued and replayed later by
 * dispatchDeferredPlayerActions, and the queue and its flag survive recreation through saved
 * state.
 */
package com.pelnenix.bearing.client.eventguide.controller;

import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.view.View;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.analytics.AnalyticsEngine;
import com.pelnenix.bearing.beacons.BeaconMonitoringService;
import com.pelnenix.bearing.beacons.EnableBluetoothDialog;
import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.ApplicationSettings;
import com.pelnenix.bearing.client.account.AuthenticationHelper;
import com.pelnenix.bearing.client.account.LoginPromptFragment;
import com.pelnenix.bearing.client.eventdirectory.controller.PushCheckerDialog;
import com.pelnenix.bearing.client.eventguide.activityfeed.presentation.views.ActivityFeedTabsFragment;
import com.pelnenix.bearing.client.eventguide.helper.ActiveEventHelper;
import com.pelnenix.bearing.client.eventguide.map.MapInflateManager;
import com.pelnenix.pollingsdk.client.SurveyPollingInitializer;
import com.pelnenix.bearing.client.eventguide.search.SearchActivity;
import com.pelnenix.bearing.client.eventguide.sync.SyncRunner;
import com.pelnenix.bearing.client.global.helper.PreferencesHelper;
import com.pelnenix.bearing.client.model.EntityMetadata;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.model.EventSetting;
import com.pelnenix.bearing.client.model.INavigable;
import com.pelnenix.bearing.client.model.LaunchItem;
import com.pelnenix.bearing.client.model.OpenedEvent;
import com.pelnenix.bearing.client.model.SurveyRespondentAccessToken;
import com.pelnenix.bearing.client.model.User;
import com.pelnenix.bearing.client.navigation.DrawerNavigationHelper;
import com.pelnenix.bearing.client.navigation.LockedContentService;
import com.pelnenix.bearing.client.navigation.access.IntentBuilder;
import com.pelnenix.bearing.game.model.PlayerAction;
import com.pelnenix.bearing.widget.GuideActivity;
import com.pelnenix.util.CCLogger;
import com.pelnenix.util.analytics.TrackedParameterContext;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

public class EventGuideController extends GuideActivity implements View.OnClickListener,
        DrawerNavigationHelper.NavigationDrawerCallbacks, LockedContentService.LockedContentVerifier {

    public static final String TAG = EventGuideController.class.getSimpleName();
    /**
     * Set only in onServiceConnected, and read by isLocked only while isBound is true.
     */
    private LockedContentService lockedContentService;
    /**
     * Runs the delayed Bluetooth prompt; onPause drops all of its pending posts.
     */
    private Handler handler = new Handler();
    /**
     * Created lazily in onStart and reused on later starts.
     */
    private PushCheckerDialog checker;
    /**
     * True only after a connection delivered a service; isLocked throws while it is false.
     */
    private boolean isBound = false;
    /** Whether onStart's bindService took, so onStop undoes it even before the connection comes. */
    private boolean isBindRequested = false;
    /**
     * Set when the push check begins and kept in saved state, so the check runs once per activity
     * instance rather than on every start; nothing here sets it back to false.
     */
    private boolean isPushDialogOpen = false;

    /**
     * Target of a notification or deep link, opened by handleNextUrl on resume and then cleared
     * together with extrasAfter.
     */
    protected String urlAfter;
    protected Bundle extrasAfter;

    /**
     * While true, player actions are queued in deferredPlayerActions instead of being registered
     * with the superclass.
     */
    private boolean deferPlayerActions;
    private ArrayList<PlayerAction.TriggerName> deferredPlayerActions;

    /**
     * A search intent is forwarded to SearchActivity with its extras; any other intent becomes the
     * activity's intent, reloads the pending URL, rebuilds the home page and may relaunch the
     * guide for another event.
     */
    @Override
    public void onNewIntent(Intent intent){
        super.onNewIntent(intent);

        if (intent == null){
            return;
        }

        if (Intent.ACTION_SEARCH.equals(intent.getAction())){
            Intent searchIntent = new Intent(this, SearchActivity.class);
            searchIntent.putExtras(intent.getExtras());
            startActivity(searchIntent);
        }else {
            // Must come before replaceHomePage, which reads its arguments from getIntent().
            setIntent(intent);
            Bundle extras = intent.getExtras();
            urlAfter = getNxUrlToOpenAfter(extras);
            extrasAfter = getExtrasToOpenAfter(extras);
            incrementTappedUnreadNotifications(extras, false);
            replaceHomePage();
            setTitle(new OpenedEvent().getName());
            openEventUrlFromGeneralNotification(intent);
        }
    }

    /**
     * When the intent names an event whose oid differs from the active event's, the intent is
     * restarted in a new, cleared task so the guide reopens for that event; nothing happens if
     * either event is null.
     */
    private void openEventUrlFromGeneralNotification(Intent intent) {
        Event event = intent.getParcelableExtra("com.pelnenix.activeEvent");
        if(getActiveEvent() != null && event != null && !getActiveEvent().getOid().equals(event.getOid())){
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);
        }

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // With no event selected yet, the "eventOid" extra of the launching intent selects it.
        if(Event.getSelectedEvent() == null) {
            Bundle extras = getIntent().getExtras();
            Event.setSelectedEvent(extras.getString("eventOid"));
        }

        // The service is started here as well as bound in onStart, so it keeps running between
        // stop and start cycles until onDestroy stops it.
        Intent intent = new Intent(EventGuideController.this, LockedContentService.class);
        Event activeEvent = ActiveEventHelper.getActiveEvent(EventGuideController.this);
        intent.putExtra("event", activeEvent);
        startService(intent);

        Bundle extras = getIntent().getExtras();

        // Only on a fresh creation, so after recreation the pending URL is not reloaded and an
        // unread-notification tap is not counted again.
        if(savedInstanceState == null && extrasHasNextNxUrl(extras)){
            urlAfter = getNxUrlToOpenAfter(extras);
            incrementTappedUnreadNotifications(extras, true);
            if (extrasHasBundleExtras(extras)) {
                extrasAfter = getExtrasToOpenAfter(extras);
            }
        }

        // Stays empty when there is no active event, and keys every per-event preference read
        // below.
        String eventOid = "";
        if (activeEvent != null) {
            eventOid = activeEvent.getOid();
        }
        
        // Unpack the map archives once per event.
        if (!PreferencesHelper.getBooleanPreferenceForEvent(eventOid, PreferencesHelper.MAPS_READY)) {
            MapInflateManager.getInstance(this).startMapUnpack();
            // Set as soon as startMapUnpack returns, so later launches for this event do not start
            // the unpack again.
            PreferencesHelper.setBooleanPreferenceForEvent(eventOid, PreferencesHelper.MAPS_READY, true);
        }
        // The event's live polls and surveys are polled while its guide is in use.
        SurveyPollingInitializer.getInstance().initializePollingSDK(eventOid);
        // The server's changes to the event reach the device each time its guide opens.
        SyncRunner.syncSelectedEvent();

        if(savedInstanceState == null){

            // Deferral applies only on a fresh start when the feature is enabled, the event has
            // attendee profile setup, the login prompt has not yet been marked as shown for this
            // event, and the user is not authenticated.
            deferPlayerActions = ApplicationSettings.isFeatureEnabled("attendee_set_up") &&
                    event != null &&
                    event.featureEnabled(Event.Feature.ATTENDEE_PROFILE_SETUP) &&
                    !PreferencesHelper.getBooleanPreferenceForEvent(eventOid, PreferencesHelper.DO_NOT_SHOW_LOGIN_PROMPT_PAGE) &&
                    !AuthenticationHelper.isAuthenticated();
            // A fresh, empty queue; after recreation it is restored from saved state instead.
            deferredPlayerActions = new ArrayList<PlayerAction.TriggerName>();

            replaceHomePage();

            // set default menu states to expanded for first launch
            if (!PreferencesHelper.containBooleanPreferenceForEvent(eventOid, "isMyItemsExpanded")) {
                PreferencesHelper.setBooleanPreferenceForEvent(eventOid, "isMyItemsExpanded", true);
            }

            if (!PreferencesHelper.containBooleanPreferenceForEvent(eventOid, "isEventGuideExpanded")) {
                PreferencesHelper.setBooleanPreferenceForEvent(eventOid, "isEventGuideExpanded", true);
            }

            if(deferPlayerActions) {
                // Marked before the prompt is shown, so the prompt and the deferral happen at most
                // once per event.
                PreferencesHelper.setBooleanPreferenceForEvent(eventOid, PreferencesHelper.DO_NOT_SHOW_LOGIN_PROMPT_PAGE, true);
                FragmentManager fragmentManager = getSupportFragmentManager();
                FragmentTransaction transaction = fragmentManager.beginTransaction();
                LoginPromptFragment fragment = new LoginPromptFragment();
                Bundle arg = new Bundle();
                arg.putString("event_thumb_url", event.getEventThumbUrl());
                arg.putString("name", event.getName());
                fragment.setArguments(arg);
                // Added by tag only with no container view, which lets onActivityResult find it by
                // LoginPromptFragment.TAG.
                transaction.add(fragment, LoginPromptFragment.TAG);
                transaction.setCustomAnimations(R.anim.fade_in, R.anim.fade_out);
                transaction.commit();
                // Runs the transaction now, so the fragment is attached before onCreate returns.
                fragmentManager.executePendingTransactions();
                return;
            }

        }else{
            // Restores the push-check flag and the deferral queue written by onSaveInstanceState.
            isPushDialogOpen = savedInstanceState.getBoolean("push_dialog_open", false);
            deferPlayerActions = savedInstanceState.getBoolean("defer_player_actions", false);
            deferredPlayerActions = savedInstanceState.getParcelableArrayList("deferred_player_actions");
        }
    }

    /**
     * Shows the activity feed tabs when the opened event's default home is "activity_feed";
     * otherwise it shows a splash or launch area depending on whether the device is a tablet, and
     * swaps the choice into R.id.container under the tag "centerFragment".
     */
    private void replaceHomePage(){
        Fragment fragment;
        if("activity_feed".equals(new OpenedEvent().getDefaultHome())){
            ActivityFeedTabsFragment directoryFragment = new ActivityFeedTabsFragment();
            // getExtrasToOpenAfter removes "com.pelnenix.extraData" from the intent extras, so
            // only the first call gets that bundle.
            directoryFragment.setArguments(getExtrasToOpenAfter(getIntent().getExtras()));
            fragment = directoryFragment;
        } else {
            fragment = ApplicationDelegate.isTablet() ?
                new TabletSplashFragment() :
                new LaunchAreaFragment();
        }

        exchangeFragmentByTag(
                fragment,
            "centerFragment",
            R.id.container);
    }

    /**
     * While deferring, trigger names are stored in arrival order and reach the superclass later.
     */
    @Override
    public void registerPlayerAction(PlayerAction.TriggerName triggerName){
        if(deferPlayerActions)
            deferredPlayerActions.add(triggerName);
        else
            super.registerPlayerAction(triggerName);
    }

    /**
     * Clears the flag first, so any action registered from now on goes straight through, then
     * replays the queue in order and empties it.
     */
    public void dispatchDeferredPlayerActions(){
        deferPlayerActions = false;
        for(PlayerAction.TriggerName triggerName : deferredPlayerActions)
            super.registerPlayerAction(triggerName);
        deferredPlayerActions.clear();
    }

    @Override
    protected void onStop(){
        super.onStop();
        
        // Matches the bind in onStart, whether or not the service has connected since.
        if (isBindRequested) {
            unbindService(connection);
            // Both flags are reset, so the next onStart binds again and isLocked throws until that
            // connection arrives.
            isBindRequested = false;
            isBound = false;
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        
        setTitle(new OpenedEvent().getName());

        Intent intent = new Intent(this, LockedContentService.class);
        // bindService only reports whether the request was accepted; isBound stays false until
        // onServiceConnected runs.
        isBindRequested = bindService(intent, connection, BIND_AUTO_CREATE);
        if (!isBindRequested) {
            CCLogger.warn(TAG, "onStart", "Unable to bind to locked content service.");
        }
        

        // Runs the push check; after it, if beacons are enabled for the active event, the first
        // time shows the Bluetooth prompt 15 seconds later and records "promptedBluetooth", and
        // later times start beacon monitoring directly. Leaving before the 15 seconds pass lets
        // onPause drop the post, and because isPushDialogOpen stays true it is not scheduled again
        // in this instance.
        if(!isPushDialogOpen){
            isPushDialogOpen = true;
            if(checker == null) checker = new PushCheckerDialog(this);
            checker.setCallback(new Runnable() {
                @Override
                public void run() {
                    if(BeaconMonitoringService.enabledForEvent(EventGuideController.this, getActiveEvent())){
                        if(!"true".equals(EventSetting.settingValueForName("promptedBluetooth"))){
                            // show the prompt after a delay
                            handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    EnableBluetoothDialog dialog = new EnableBluetoothDialog();
                                    dialog.show(getSupportFragmentManager(), "dialog");
                                    // Recorded as "true" once shown, so later runs take the else
                                    // branch and start monitoring.
                                    EventSetting.saveSettingValueForNameAsync("true", "promptedBluetooth", true);
                                }
                            }, TimeUnit.SECONDS.toMillis(15));
                        }else{
                            BeaconMonitoringService.startService(EventGuideController.this, "start event", getActiveEvent());
                        }
                    }
                }
            });
            checker.checkForPush();
        }
	    // A new respondent access token is requested on every start, but only when the active
	    // event has an oid.
	    if(getActiveEvent() != null && getActiveEvent().getOid() != null) {
		    SurveyRespondentAccessToken.asyncRequestNewRespondentAccessTokenForEvent(getActiveEvent().getOid(), true);
	    }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    protected void onResume(){
        super.onResume();
        // Invalidated on every resume, so metadata changed elsewhere is read again.
        EntityMetadata.invalidateCache();
    	// Without selected event data, the guide closes.
    	if (Event.getSelectedEventJSON() == null) {
            finish();
    	}

        if(!TextUtils.isEmpty(User.getInstance().getAccessToken())) {
            // During deferral this action is queued like any other.
            registerPlayerAction(PlayerAction.TriggerName.SIGNUP_LOGIN);
        }

        // A pending URL wins; the access handler's last action is completed only when
        // handleNextUrl launched nothing.
        if (!handleNextUrl()) getAccessHandler().completeLastAction();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState){
        super.onSaveInstanceState(outState);
        outState.putBoolean("push_dialog_open", isPushDialogOpen);
        outState.putBoolean("defer_player_actions", deferPlayerActions);
        outState.putParcelableArrayList("deferred_player_actions", deferredPlayerActions);
    }

    /**
     * Counts a tap only when the extras carry "fromUnreadNotification" set to true.
     */
    protected void incrementTappedUnreadNotifications(Bundle extras, boolean isFirstExecution) {
        if(getFromUnreadNotification(extras)) {
            AnalyticsEngine.incrementTappedUnreadNotifications();
        }
    }

    @Override
    protected void onPause(){
        super.onPause();
        // Also cancels a Bluetooth prompt that is still waiting.
        handler.removeCallbacksAndMessages(null);
    }

    @Override
    protected void onDestroy(){
        super.onDestroy();
        // Pairs with the startService call in onCreate.
        stopService(new Intent(this, LockedContentService.class));
    }

    private boolean extrasHasBundleExtras(Bundle extras) {
        return extras != null && extras.containsKey("com.pelnenix.extraData");
    }

    private boolean extrasHasNextNxUrl(Bundle extras){
        return extras != null && extras.containsKey("nx_url_to_open_next");
    }

    private boolean extrasHasFromUnreadNotification(Bundle extras) {
        return extras != null && extras.containsKey("fromUnreadNotification");
    }

    /**
     * Returns the "com.pelnenix.extraData" bundle and removes it from the Bundle passed in, so a
     * second call on the same Bundle returns null; also returns null when the extras are null or
     * the key is absent.
     */
    private Bundle getExtrasToOpenAfter(Bundle extras) {
        Bundle extrasToOpenAfter = null;
        if (extrasHasBundleExtras(extras)) {
            extrasToOpenAfter = extras.getBundle("com.pelnenix.extraData");
            extras.remove("com.pelnenix.extraData");
        }
        return extrasToOpenAfter;
    }

    /**
     * Views carry their navigation target as a tag, and any other tag is ignored. Launch items
     * also log an external-link view and selection metrics before navigating, while other items
     * navigate with a null launch item.
     */
    @Override
    public void onClick(View view) {
		Object tag = view.getTag();
		if (tag instanceof INavigable){
			INavigable item = (INavigable)tag;
            String url = item.getUrl();

            if(item instanceof LaunchItem) {
                LaunchItem li = ((LaunchItem)item);
                AnalyticsEngine.logExternalLinkViewed(TrackedParameterContext.ACTION_CONTEXT_EVENT_GUIDE, li.getAppUrl(), url);
                //Track the launch item action
                AnalyticsEngine.logEventLaunchItemSelectedMetrics(li);

            }

			navigateToLaunchItem(url, item instanceof LaunchItem ? (LaunchItem) item : null);
		}
    }

    /**
     * Null when there are no extras or the key is absent.
     */
    private String getNxUrlToOpenAfter(Bundle extras){
        String url = null;
        if(extrasHasNextNxUrl(extras)){
            url = extras.getString("nx_url_to_open_next");
        }
        return url;
    }

    /**
     * False when there are no extras or the key is absent.
     */
    private boolean getFromUnreadNotification(Bundle extras) {
        boolean fromUnreadNotification = false;
        if (extrasHasFromUnreadNotification(extras)){
            fromUnreadNotification = extras.getBoolean("fromUnreadNotification");
        }
        return fromUnreadNotification;
    }

    /**
     * If the access handler has a last action to perform, the pending URL is dropped and false is
     * returned so onResume completes that action. Otherwise the pending URL is built into an
     * intent carrying extrasAfter and cleared. Example: when urlAfter is set but no activity
     * resolves, nothing starts, both fields become null and false is returned.
     */
    public boolean handleNextUrl() {
        if (getAccessHandler().getPerformLastAction()) {
            urlAfter = null;
            extrasAfter = null;
            return false;
        }
        boolean launched = false;
        if(urlAfter != null) {
            IntentBuilder ib = new IntentBuilder();
            Intent launchActivityIntent = ib.buildBaseActivityIntentFromNxUrl(this, urlAfter);
            if(extrasAfter!=null){
                launchActivityIntent.putExtras(extrasAfter);
            }
            // Started, and true returned, only if some activity can handle the intent.
            launched = launchActivityIntent.resolveActivity(getPackageManager()) != null;
            if (launched) {
                startActivity(launchActivityIntent);
            }
            urlAfter = null;
            extrasAfter = null;
        }
        return launched;
    }


    /**
     * Throws InitializationError when called before a connection has delivered the service, for
     * example right after onStart.
     */
    @Override
    public boolean isLocked(String url) throws LockedContentService.InitializationError{
        if (!isBound) {
            CCLogger.warn(TAG, "isLocked", "Call to isLocked made before service was bound.");
            throw new LockedContentService.InitializationError();
        }
        return lockedContentService.isLocked(url);
    }

    /**
     * Accepts only a LockedContentBinder, and isBound then reflects whether a service reference is
     * held.
     */
    private ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            if (service instanceof LockedContentService.LockedContentBinder) {
                LockedContentService.LockedContentBinder binder =
                        (LockedContentService.LockedContentBinder) service;
                lockedContentService = binder.getService();
            }
            isBound = lockedContentService != null;
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // The reference is kept, but a false isBound stops isLocked from using it.
            isBound = false;
        }
    };

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // request code used when an account is created from the login prompt
        if (requestCode == 200) {
            LoginPromptFragment loginPromptFragment = (LoginPromptFragment) getSupportFragmentManager().findFragmentByTag(LoginPromptFragment.TAG);
            if (loginPromptFragment != null) {
                // Closes the login prompt added in onCreate, if it is still attached.
                loginPromptFragment.dismiss();
            }
        }
    }
}
