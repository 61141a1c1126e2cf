package com.pelnenix.bearing.client.model;

import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import com.android.volley.toolbox.RequestFuture;
import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.account.AuthenticationHelper;
import com.pelnenix.bearing.client.annotation.DBContext;
import com.pelnenix.bearing.client.eventdirectory.event.download.EventRemovalTask;
import com.pelnenix.bearing.client.global.service.CompassUriBuilder;
import com.pelnenix.bearing.client.global.service.HubError;
import com.pelnenix.bearing.client.util.FullName;
import com.pelnenix.bearing.client.util.db.DBTransaction;
import com.pelnenix.bearing.client.util.db.EventContentProvider;
import com.pelnenix.bearing.client.util.db.StorageManager;
import com.pelnenix.bearing.client.util.db.database.SQLiteDatabaseHolder;
import com.pelnenix.bearing.client.util.resource.handler.BitmapHandler;
import com.pelnenix.bearing.client.util.resource.loadable.BaseLoadable;
import com.pelnenix.bearing.client.util.resource.loadable.ILoadable;
import com.pelnenix.bearing.client.util.resource.loadable.ListLoadable;
import com.pelnenix.bearing.client.util.resource.loadable.ResLoadable;
import com.pelnenix.bearing.client.util.resource.loadable.SizedLoadable;
import com.pelnenix.bearing.net.httpclient.CompassHttpClient;
import com.pelnenix.bearing.net.httpclient.CompassHttpResult;
import com.pelnenix.bearing.net.httpclient.HttpClientResultCallback;
import com.pelnenix.bearing.net.httpclient.HttpHeaders;
import com.pelnenix.bearing.net.httpclient.NetworkQueue;
import com.pelnenix.util.CCLogger;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.type.TypeFactory;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class is a collection of the various properties of the currently loaded User.
 * <p/>
 * Properties of the user are collected from the app settings or from the selected event's
 * user profile, depending on the kind of access token.
 */
public class User  {
    private static boolean DEBUG = false;
	private static final String TAG = User.class.getSimpleName();

    private JSONObject cachedUser; // this is just a JSONObject that hasn't been changed in any way
    private AccessTokenInfo appAccessTokenInfo; // storage for JSON access token received from server
    private boolean hasUserProfiles;
    private Status credentialStatus;
    private final AtomicBoolean isUpdating = new AtomicBoolean(false);
    private static volatile User instance = null;

    protected User() {
        reload();
    }

    /**
     * Lazy creation under the class lock; the constructor reloads from the database, so the first
     * call does disk reads.
     */
    public static synchronized User getInstance() {
        if (instance == null) {
            instance = new User();
        }
        return instance;
    }

    /**
     * Returns the first name of the logged in user
     *
     * @return <code>String</code> first name of the user, empty if not set
     */
    public String getFirstName() {
        // A JSON null is turned into "" here, because optString would return the text "null" for
        // it.
        return getExtras().isNull("first_name") ? "" : getExtras().optString("first_name");
    }

    /**
	 * Returns user's display name
	 * 
	 * @return <code>String</code> display name of the logged in user
	 */
	public String getDisplayName() {
		return getExtras().isNull("display_name") ? "" : getExtras().optString("display_name");
	}

    public String displayName() {
        FullName fullName = new FullName(getFirstName(), getLastName(), getDisplayName());
        return fullName.toString();
    }

    /**
	 * Returns the last name of the logged in user
	 * 
	 * @return <code>String</code> last name of the user, empty if not set
	 */
	public String getLastName() {
		return getExtras().isNull("last_name") ? "" : getExtras().optString("last_name");
	}

	/**
	 * Returns the a <code>BaseLoadable</code> object, which can be a static asset
	 * or an object defining the remote URI for the user's avatar
	 * 
	 * @return <code>BaseLoadable</code> an object defining the user's avatar
	 */
	public ILoadable getUserIcon() {
		ListLoadable rawLoadable = null;

        // Without cached user data the raw loadable stays null, so only the default avatar
        // applies.
        if (cachedUser != null) {
            rawLoadable = new ListLoadable(null, getUserIconUrl(), DBContext.DBContextType.APP);
            rawLoadable.setIcon(false);
        }
        // Both the remote icon and the default are scaled to 100 by 100.
        return new SizedLoadable(rawLoadable, new ResLoadable(R.drawable.default_avatar_round), 100, 100);
    }

    /**
     * Returns the administrator attributes for this user, as defined by the client
     *
     * @return <code>Object</code> defining the admin attributes for the logged in user
     */
    private JSONObject getAdminAttributes() {
        return getExtras().optJSONObject("admin_attributes");
    }

    /**
     * Returns the app-level identifiers for all events from which blocked from attendee lists
     *
     * @return <code>JSONArray</code> list of event oids from which the current user has been blocked
     */
    private JSONArray getBlockedEvents(){ return getExtras().optJSONArray("blocked_event_oids");}

    /**
     * Returns the app-level identifiers for all events for which the user is visible on the attendee list
     *
     * @return <code>JSONArray</code> list of this user's visible event oids.
     * <code>null</code> if the user is not specifically visible or invisible to any events.
     */
    private JSONArray getVisibleOnAttendeeListEventOids() {
        return getExtras().optJSONArray("visible_on_attendee_list_event_oids");
    }

    /**
	 * Returns <b>true</b> if the logged in user is an event administrator
	 * 
	 * @return <b>true</b> if user is admin, <b>false</b> if not
	 */
	public boolean isAdminAtAppLevel() {
        AccessTokenInfo tokenInfo = getAppAccessTokenInfo();
        if (tokenInfo == null) {
            return false;
        }
        // App admin status comes from the stored "userInfo" app setting, not from the in-memory
        // cache, and requires an app token.
        JSONObject appUserInfo = (JSONObject)SettingsHelper.settingJSONForName("userInfo", DBContext.DBContextType.APP);
        if (appUserInfo == null) {
            return false;
        }

        try {
            // A missing "extra" object throws and counts as not admin.
            JSONObject userExtras = appUserInfo.getJSONObject("extra");

            JSONObject adminAttributes = userExtras.optJSONObject("admin_attributes");

            return (adminAttributes != null && adminAttributes.optBoolean("admin"));
        } catch (JSONException e) {
            return false;
        }
    }

    /**
     * Returns <b>true</b> if the logged in user is visible on the event's attendee list
     *
     * @param eventOid the oid to check
     * @return <b>true</b> if current user is visible on the event's attendee list and <b>false</b> if not
     */
	public boolean isVisibleOnAttendeeList(String eventOid){
        return arrayContainsValue(getVisibleOnAttendeeListEventOids(), eventOid);
    }

	/**
	 * Returns a <code>JSONArray</code> of event OID's which the logged in user has administrator
	 * access to.
	 * 
	 * @return <code>JSONArray</code> a list of event OID's which the logged in user has admin access to
	 */
    private JSONArray getAdminEventOids() {
        JSONObject adminAttributes = getAdminAttributes();
        if (adminAttributes != null) {
        	// prefer "admin_event_oids" when present, otherwise fall back to "event_oids"
        	return adminAttributes.optJSONArray(adminAttributes.has("admin_event_oids") ? "admin_event_oids" : "event_oids");
        }
        return null;
	}

    /**
      *
      * @return user identifier
     */
    public String getIdent() {
        return getExtras().optString("ident");
    }

    /**
	 * Returns <b>true</b> if the logged in user has any number of events from which
	 * administrator access is available
	 * 
	 * @return <b>true</b> if user has administrator access to at least event, <b>false</b> if not
	 */
	private boolean hasAdminEventOids() {
		JSONArray adminEventOids = getAdminEventOids();
		return adminEventOids != null && adminEventOids.length() > 0;
	}

	/**
	 * Returns <b>true</b> if the user info is updating
	 *
	 * @return <b>true</b> if user info is being updated, <b>false</b> if not
	 */
	public boolean isUpdating() {
		return isUpdating.get();
	}

    /*
	 * Any preview events which are downloaded but the user has no access for are deleted
	 */
    public void deleteDissociatedPreviewEvents() {
        // Each event is checked on its own; for preview events this reads the admin setting from
        // the database once per event.
        List<Event> persistedEvents = Event.findByCriteria(Event.class, null);
        if (persistedEvents.isEmpty()) {
            return;
        }
        for (Event event : persistedEvents) {
            boolean canPreviewViewEvent = isUserAllowedToPreviewViewEvent(event);
            if (!canPreviewViewEvent) {
                if (DEBUG) {
                    CCLogger.log(TAG, "deleteDissociatedPreviewEvents", String.format("deleting previously associated and downloaded preview event : event = %s", event));
                }
                // The downloaded content is removed first, then the event row, so a downloaded
                // event is not left orphaned.
                if (event.isDownloaded()) {
                    new EventRemovalTask(event.getOid()).removeEvent();
                }
                event.delete();
            }
        }
    }

    public int getDissociatedPreviewEventsCount() {
        List<Event> persistedEvents = Event.findByCriteria(Event.class, null);
        if (persistedEvents.isEmpty()) {
            return 0;
        }
        int count = 0;
        for (Event event : persistedEvents) {
            boolean canPreviewViewEvent = isUserAllowedToPreviewViewEvent(event);
            if (!canPreviewViewEvent) {
                count++;
            }
        }
        return count;
    }

    private boolean isUserAllowedToPreviewViewEvent(Event event) {
        // Non-preview events are always kept; preview events are kept only for organizers of that
        // event or app-level admins.
        boolean userHasAssociation = !event.isPreview() || User.getInstance().isOrganizerForEvent(event.getOid()) || User.getInstance().isAdminAtAppLevel();
        return userHasAssociation;
    }

    /**
	 * Returns <b>true</b> if the user meets the definition of being "important" and should have access to preview views enabled for the event. 
	 * @return <b>true</b> if the user is important.
	 */
	public boolean isImportant() {
		// user is important if they're an adminAtAppLevel or an organizer
		return isAdminAtAppLevel() || isOrganizer();
	}

    /**
     * Returns <b>true</b> if the user can preview events.
     *
     * Right now just checks if the user is important
     * @return <b>true</b> if the user can preview events
     */
    public boolean canPreviewEvents() {
        return getInstance().isImportant();
    }
	
	/**
	 * Returns <b>true</b> if the user is an organizer
	 * @return <b>true</b> if the user is an organizer
	 */
	@Deprecated
	public boolean isOrganizer() {
		JSONObject adminAttributes = getAdminAttributes();
		// A user flagged as admin is never an organizer; a missing admin_attributes object also
		// means not an organizer.
		boolean isNotAppAdmin = (adminAttributes != null) && !adminAttributes.optBoolean("admin");
		return isNotAppAdmin && hasAdminEventOids();
	}
	
	@Deprecated
	public boolean isOrganizerForEvent(String eventOid) {
		// An oid that is not a string is compared by its string form; a null eventOid never
		// matches.
		JSONArray admineEventOids = getAdminEventOids();
		if (admineEventOids != null) {
			for (int index = 0; index < admineEventOids.length(); index++) {
				String currentOid = admineEventOids.optString(index);
				if (currentOid.equals(eventOid)) {
					return true;
				}
			}
		}
		return false;
	}

    protected JSONObject getExtras() {
    	if (DEBUG) {
    		CCLogger.log(TAG, "getExtras", String.format("cachedUser = %s", cachedUser));
    	}
    	// A missing cache or missing "extra" gives a fresh empty object, so callers can read from
    	// it without null checks.
    	if (cachedUser != null) {
    		try {
				return cachedUser.getJSONObject("extra");
			} catch (JSONException e) {
				// pass...
			}
    	}
        return new JSONObject();
    }
    
    private JSONObject getInfo() {
    	if (cachedUser != null) {
    		try {
				return cachedUser.getJSONObject("info");
			} catch (JSONException e) {
				// pass
			}
    	}
    	return new JSONObject();
    }

    /**
     * Returns the url string for the user's picture url
     *
     * @return
     */
    public String getUserIconUrl() {
        return getExtras().optString("avatar_url");
    }

    
    /**
     * Returns the user's email
     *
     * @return
     */
    public String getEmail() {
        return getInfo().optString("email");
    }
    
    public String getOid() {
    	return getExtras().optString("oid");
    }
    
    public JSONArray getAssociatedEventOids() {
    	return getExtras().optJSONArray("event_oids");
    }
    
    public String getMetricId() {
    	return getExtras().optString("metric_id");
    }
    
    public String getInvitationSource() {
    	// Unlike the name getters, this returns null, not an empty string, when the value is
    	// missing or JSON null.
    	return getExtras().isNull("invitation_extsource") ?  
    			null : getExtras().optString("invitation_extsource");
    }

	/**
	 * Returns if we have valid cached info
	 * 
	 * @return <b>true</b> if we have user info for the user
	 */
	public boolean hasProfileInfo() {
		return cachedUser != null;
	}

    /**
     * Fully clears & deletes cached user info from the database and resets cached values in memory.
     */
    public void clearCachedProfile(String eventOid) {
    	// in memory...
    	cachedUser = null;
    	// database...
    	if (TextUtils.isEmpty(eventOid)) {
    		AppSetting.deleteSettingForName("userInfo");
    	} 
    }

    /**
     * Reload the user's settings from persistence
     */
    public void reload() {
    	
    	// Order matters: the profile count and app token must be up to date before
    	// getCurrentUserInfo picks which stored JSON to load.
    	updateUserProfiles();
    	
    	updateAppAccessTokenInfo();

        cachedUser = getCurrentUserInfo();
    	if (DEBUG) {
    		CCLogger.log(TAG, "reload", String.format("Loaded user info from app settings. User name = %s %s, Email = %s", getFirstName(), getLastName(), getEmail()));
    	}
    }

    public String getAccessToken() {
        return getAccessToken(false);
    }
    
    /**
     * With a selected event only that event's profile token is used, even when limitToEvent is
     * false; the app token is used only when no event is selected and limitToEvent is false.
     */
    public String getAccessToken(boolean limitToEvent) {
        // If there's a selected event, use the access token of the selected event's profile.
        Event selectedEvent = Event.getSelectedEvent();
        if (selectedEvent != null) {
        	// No profiles at all means the user is signed in only at app level, which gives no
        	// token while an event is selected.
        	if (!hasUserProfiles()) {
        		// user isn't logged in for current event. Should only be logged in at app-level.
        		return null;
        	}
            UserProfile activeEventProfile = UserProfile.getSelectedEventProfile();
            if (activeEventProfile != null) {
                AccessTokenInfo accessTokenInfo = null;
                try {
                    accessTokenInfo = new AccessTokenInfo(activeEventProfile.getAccessToken());
                } catch (JSONException e) {
                    // shouldn't get here, but just in case...
                    CCLogger.error(TAG, "getAccessToken", String.format("Error - unable to parse access token. Error message = %s", e.getLocalizedMessage()), e);
                }
                // A profile whose token cannot be parsed yields null, not the app token.
                return accessTokenInfo != null ? accessTokenInfo.getAccessToken() : null;
            }
        }
        else if (!limitToEvent) {
        	// otherwise...
        	AccessTokenInfo appAccessTokenInfo = getAppAccessTokenInfo();
        	return appAccessTokenInfo != null ? appAccessTokenInfo.getAccessToken() : null;
        }
        return null;
    }

    /**
     * Tells if the user is logged in at app level, with an app access token
     * @return
     */
    public boolean isAuthenticatedAsAppUser() {
        return getAppAccessTokenInfo() != null;
    }

    public boolean hasUserProfiles() {
    	return hasUserProfiles;
    }
    
    public void updateUserProfiles() {
    	// Profiles are counted across all events, so this is true if any event has a profile, not
    	// just the selected one.
    	long profileCount = UserProfile.getCount(UserProfile.class);
    	hasUserProfiles = profileCount > 0;
    }
    
    /**
     * Loads the app-level access token from app settings
     */
    public void updateAppAccessTokenInfo() {
    	// would only have an app token if there's no selected event
    	if (Event.getSelectedEvent() != null) {
    		return;
    	}
        JSONObject appTokenSettingValue = (JSONObject)SettingsHelper.settingJSONForName(
            "tokenInfo", DBContext.DBContextType.APP);
    	if (appTokenSettingValue == null) {
    		appAccessTokenInfo = null;
    		return;
    	}
        // The JSON object is wrapped directly, so later reads see whatever that object holds.
        appAccessTokenInfo = new AccessTokenInfo(appTokenSettingValue);
    }

    /**
     * Returns AccessTokenInfo wrapping the app access token loaded from the database
     * @return
     */
    public AccessTokenInfo getAppAccessTokenInfo() {
    	return appAccessTokenInfo;
    }
    
    private AccessTokenInfo getAccessTokenInfo() {
    	AccessTokenInfo accessTokenInfo = null;
		// With an event selected the token comes from the selected event's profile; without one,
		// the cached app token is used.
		Event activeEvent = Event.getSelectedEvent();
		if (activeEvent != null) {
			// be aggresively defensive
			UserProfile activeEventProfile = UserProfile.getSelectedEventProfile();
			if (activeEventProfile != null) {
				try {
					accessTokenInfo = new AccessTokenInfo(activeEventProfile.getAccessToken());
				} catch (JSONException e) {
					// oh hell
				}
			}
		} else {
			accessTokenInfo = getAppAccessTokenInfo();
		}
		return accessTokenInfo;
    }

    /**
     * Saves a new access token received from the hub.
     * @param accessToken
     */
    public void setAccessToken(String accessToken) {
        // A null token is ignored, so stored tokens are left unchanged.
        if (accessToken == null) {
            return;
        }
    	
        try {
        	final AccessTokenInfo token = new AccessTokenInfo(accessToken);
            // Reg-code tokens are stored on the profile of the event named in "limited_to",
            // creating that profile if needed; other tokens replace the app-level "tokenInfo"
            // setting.
            if (token.isRegCodeUser()) {
                StorageManager.getInstance().getDatabaseQueryHelper().executeInTransaction(DBContext.DBContextType.APP, new DBTransaction() {
                    @Override
                    public boolean runWithDb(SQLiteDatabaseHolder dbHolder) {
                        UserProfile profile = UserProfile.getEventProfile(token.getLimitedTo());
                        if (profile == null) {
                            profile = new UserProfile();
                        }
                        profile.setEventOid(token.getLimitedTo());
                        profile.setAssociatedEvents(token.getLimitedTo());
                        profile.setAccessToken(token.toString());
                        // Reg-code profiles carry an empty ident.
                        profile.setIdent("");
                        profile.save();
                        // The profile count is refreshed inside the same transaction so
                        // hasUserProfiles is true once this returns.
                        User.this.updateUserProfiles();
                        return true;
                    }
                });
            } else {
                StorageManager.getInstance().getDatabaseQueryHelper().executeInTransaction(DBContext.DBContextType.APP, new DBTransaction() {
                    @Override
                    public boolean runWithDb(SQLiteDatabaseHolder dbHolder) {
                        AppSetting.saveSettingValueForName(token.toString(), "tokenInfo", true);
                        // The cached app token is reloaded at once so getAccessToken sees the new
                        // value; this reload does nothing while an event is selected.
                        User.getInstance().updateAppAccessTokenInfo();
                        return true;
                    }
                });
            }
        } catch (JSONException e) {
            CCLogger.error(TAG, "setAccessToken", String.format("Error saving access token. Error message = %s", e.getLocalizedMessage()), e);
            return;
        }
    }

    /**
     * Clear user information for the supplied event identifier.
     * @param eventOid event identifier to clear user information for
     */
    public void clearEventProfile(final String eventOid) {
        UserProfile.deleteEventProfile(eventOid);
    }

    public boolean hasProfileForEvent(String eventOid) {
       return UserProfile.hasProfileForEvent(eventOid);
    }


    public void updateAvatar(BitmapHandler bitmapHandler) {
    	deleteAvatar();
    	// The old avatar is invalidated first so loading fetches the current image instead of a
    	// cached one.
    	bitmapHandler.load(getUserIcon(), null);
        
        Intent userUpdatedIntent = new Intent("com.pelnenix.userUpdated");
        LocalBroadcastManager.getInstance(ApplicationDelegate.getContext()).sendBroadcast(userUpdatedIntent);
    }

    /**
	 * Fetches and updates user data asynchronously (in background).
	 */
	public void update() {
		
		if (DEBUG) {
			CCLogger.verbose(TAG, "update", "Fetching Async");
		}
		
		if (!AuthenticationHelper.isAuthenticated()) {
			CCLogger.verbose(TAG, "update", "cannot update user.  not authenticated!");
			return;
		}

		// The URL is built before the request, and the access token is added to it at that point.
		String buildFetchUserRequestUrl = buildFetchUserRequestUrl();
		CompassHttpClient.getInstance().get(buildFetchUserRequestUrl, new HttpClientResultCallback() {
			@Override
			public void didStartRequest() {
				// The flag is set only once the request starts; it is cleared in handleUserUpdate
				// on success, and on an empty or unreadable answer or a failure.
				isUpdating.set(true);
			}

			public void didFinishRequest(int statusCode, HttpHeaders headers, Object result) {
				if (result == null) {
					CCLogger.error(TAG, "Result was null");
					isUpdating.set(false);
					return;
				}
				try {
					JSONObject userJson = new JSONObject(result.toString());
					handleUserUpdate(userJson);
					updateUserProfiles();
				} catch (JSONException e) {
					CCLogger.error(TAG, "Problem parsing JSON: " + e.getLocalizedMessage());
					isUpdating.set(false);
				}
			}

			public void didFinishWithError(HubError error) {
				isUpdating.set(false);
				if (error != null) {
					CCLogger.error(TAG, "didFinishWithError",
							"failed to get result. statusCode=" + error.getStatusCode() + "  hubError=" + error.getHubErrorMessage());
					return;
				}
				CCLogger.error(TAG, "didFinishWithError: failed to get result.  no hub error generated.");
			}
		});
	}

    /**
     *  Fetches and updates user data synchronously, waiting a limited time for the result.
     */
    public void updateSynchronously() {
        if (!AuthenticationHelper.isAuthenticated()) {
            return;
        }

        // The flag is set before the request; handleUserUpdate clears it, as does a failure.
        isUpdating.set(true);

        String buildFetchUserRequestUrl = buildFetchUserRequestUrl();
        RequestFuture<JSONObject> requestFuture = RequestFuture.newFuture();
        NetworkQueue.CCJsonObjectRequest jsonObjectRequest = new NetworkQueue.CCJsonObjectRequest(buildFetchUserRequestUrl, null, requestFuture, requestFuture);
        NetworkQueue.getInstance().addToRequestQueue(jsonObjectRequest);
        try {
            // Waits at most 8001 ms for the response; a timeout, interrupt or request error is
            // only logged.
            JSONObject result = requestFuture.get(8001, TimeUnit.MILLISECONDS);
            if (result != null) {
                handleUserUpdate(result);
            }
        } catch (InterruptedException | ExecutionException | TimeoutException e) {
            CCLogger.error(TAG, "updateSynchronously: ", e.getMessage());
            isUpdating.set(false);
        }
    }

    /**
     * Credentials are checked before the result is processed, and that check runs a synchronous
     * HTTP request, so this must not run on the main thread.
     */
    private void handleUserUpdate(JSONObject userInfo) {
        // check user credentials
        if (hasUserProfiles()) {
            checkUserCredentials();
        }

        // store user result
        if (processUserResult(userInfo)) {

            // cache new settings
            reload();

            if (DEBUG) {
                CCLogger.log(TAG, "handleUserUpdate", "Sending BroadcastActions.ACTION_USER_UPDATED");
            }

            // The updating flag is cleared here and again at the end of the method, so it ends up
            // false whether or not the result changed anything.
            isUpdating.set(false);

            // request new survey respondent access tokens
            if (AuthenticationHelper.isAuthenticated()) {
                if (User.getInstance().isAuthenticatedAsAppUser()) {
                    SurveyRespondentAccessToken.requestNewRespondentAccessTokenForDownloadedEvents();
                } else {
                    SurveyRespondentAccessToken.requestNewRespondentAccessTokenForEvent(Event.getSelectedEventOid());
                }
            }

            // Determine if the user group oids for this event have changed. If so, update the database
            // object and send out a change content notification for the group membership uri.
            if (UserGroup.updateUserGroupOids(getUserGroupOids())) {
                // The notification is sent only when the stored group oids actually changed, so
                // observers of "group-restrictions" are not woken for nothing.
                EventContentProvider.notifyForUri(EventContentProvider.buildEntityUri(Event.getSelectedEvent(), "group-restrictions").build(), Event.getSelectedEvent(), ApplicationDelegate.getContext().getContentResolver());
            }

            // Reset the setting for last notification sync date.
            EventSetting.deleteSettingForName("notificationLastSyncDate");

            Intent userUpdatedIntent = new Intent("com.pelnenix.userUpdated");
            LocalBroadcastManager.getInstance(ApplicationDelegate.getContext()).sendBroadcast(userUpdatedIntent);
        }

        isUpdating.set(false);
    }

    /**
	 * Checks to see if user profiles are valid and active
	 */
	public Status checkUserCredentials() {

        if (DEBUG) {
            CCLogger.log(TAG, "checkUserCredentials", "Checking user credentials async");
        }

		// if there are no user profiles, nothing to do. bail.
		if (!hasUserProfiles()) {
			return null;
		}

        final String buildCheckCredentialUrl = buildCheckCredentialsUrl();
        // This is a blocking network call, so the method must run off the UI thread.
        CompassHttpResult httpResult = CompassHttpClient.getInstance().synchronousGet(buildCheckCredentialUrl);

        JSONObject userJson = null;
        // The default stays "invalid" unless the response has its own "status" value.
        String statusString = Status.invalid.toString();

        if (httpResult.getError() == null) {
            Object userJsonObject = httpResult.getResult() != null ? httpResult.getResult().getObject() : null;
            userJson = userJsonObject instanceof JSONObject ? (JSONObject) userJsonObject : null;

            // A successful response that is not a JSON object returns null and leaves the stored
            // credential status as it was.
            if (userJson == null) {
                return null;
            }

            statusString = userJson.optString("status", Status.invalid.toString());

            if (DEBUG) {
                CCLogger.log(TAG, "checkUserCredentials", String.format("updated user info = %s", userJson));
            }
            try {
                // A status string that names no constant leaves the previous credentialStatus in
                // place; Status.valueOf matches constant names, which equal their text.
                credentialStatus = Status.valueOf(statusString);
            } catch (IllegalArgumentException e) {
                // failsafe
                CCLogger.error(TAG, "checkUserCredentials: ", "invalid status for user. status=" + statusString);
            }
        } else {
            HubError hubError = httpResult.getError();
            CCLogger.error(TAG, "checkUserCredentials",
                    "failed to get result. statusCode=" + hubError.getStatusCode() + " hubError=" + hubError.getHubErrorMessage());
        }

        // On an HTTP error the previous status is returned, which is null if it was never set.
        return credentialStatus;
    }

    /**
     * Stores user info from the result of a request for user data.
     * Deletes all cached user icon images if the user data has changed.
     *
     * @param userInfo
     * @return
     */
    protected boolean processUserResult(JSONObject userInfo) {
        if (userInfo != null) {
            JSONObject currentUserInfo = getCurrentUserInfo();
            if (hasUserInfoChanged(currentUserInfo, userInfo)) {
                deleteAvatar();
                // if we have a previous access token
                AccessTokenInfo oldAccessToken = getAccessTokenInfo();
                // A null token, or a reg-code token with no selected event, falls through to the
                // error branch below and the update is dropped.
                boolean isAppUser = oldAccessToken != null && !oldAccessToken.isRegCodeUser();
                boolean hasActiveEvent = Event.getSelectedEventOid() != null;
                if (isAppUser) {
                    // route the new user info to the app setting
                    AppSetting.saveSettingValueForName(userInfo.toString(), "userInfo", true);

                    // broadcast user-updated notification
                    User.broadcastUserChanged();

                    // success
                    return true;
                } else if (hasActiveEvent) {
                    UserProfile activeEventProfile = UserProfile.getSelectedEventProfile();
                    if (activeEventProfile == null) {
                        // With no profile yet for the selected event, a new one is created here
                        // and tied to that event before the user JSON is stored.
                        activeEventProfile = new UserProfile();
                        activeEventProfile.setEventOid(Event.getSelectedEventOid());
                    }
                    String userJson = userInfo.toString();
                    activeEventProfile.setUserJson(userJson);
                    // The previous JSON is kept as the last user JSON only when there was one; a
                    // first save leaves it unset.
                    if (currentUserInfo != null) {
                        String lastUserJson = currentUserInfo.toString();
                        activeEventProfile.setLastUserJson(lastUserJson);
                    }
                    long saveResult = activeEventProfile.save();
                    // A negative save result means the row was not written, so no change broadcast
                    // is sent and false is returned.
                    if (saveResult >= 0) {
                        User.broadcastUserChanged(true, Event.getSelectedEventOid());
                        return true;
                    } else {
                        // shouldn't get here, but just in case...
                        CCLogger.error(TAG, "processUserResult", "Error - unable to save updated user info.");
                    }
                } else {
                    // shouldn't get here, but just in case...
                    CCLogger.error(TAG, "processUserResult", "Error - Could not find token for app or event.");
                }
            }
        }
        // False means nothing was stored: null input, an unchanged md5, or no usable token.
        return false;
    }

    private void deleteAvatar() {
    	((BaseLoadable)getUserIcon()).invalidate();
    }

    private boolean hasUserInfoChanged(JSONObject currentUserInfo, JSONObject updatedUserInfo) {
		if (updatedUserInfo == null) {
			return false;
		}
		// A missing "md5" reads as "", so two payloads that both lack it compare as unchanged and
		// the new data is not stored; a null current info always counts as changed.
		boolean userInfoChanged = currentUserInfo == null || currentUserInfo.optString("md5", "").compareTo(updatedUserInfo.optString("md5", "")) != 0;
    	if (DEBUG) {
    		CCLogger.log(TAG, "hasUserInfoChanged", String.format("current user md5 = %s, new user md5 = %s", currentUserInfo != null ? currentUserInfo.optString("md5", "NULL") : "NULL", updatedUserInfo.optString("md5", "NULL")));
    	}
		return userInfoChanged;
	}
	
	private JSONObject getCurrentUserInfo() {
		AccessTokenInfo accessTokenInfo = getAccessTokenInfo();
		if (accessTokenInfo == null) {
			return null;
		}
		JSONObject userJson = null;
        // App-level tokens read user info from the "userInfo" app setting; reg-code tokens read it
        // from the selected event's profile.
        if (!accessTokenInfo.isRegCodeUser()) {
        	userJson = (JSONObject)SettingsHelper.settingJSONForName("userInfo", DBContext.DBContextType.APP);
        } else {
        	// an event really needs to be selected
        	if (Event.getSelectedEvent() == null) {
        		return null;
        	}
        	// if there's a user profile, it contains the current user info
            UserProfile userProfile = UserProfile.getSelectedEventProfile();
            if (userProfile != null) {
            	userJson = userProfile.getUserInfoJson();
            }
        }
        return userJson;
	}

    protected static String buildFetchUserRequestUrl() {
        CompassUriBuilder buildUri = new CompassUriBuilder(CompassUriBuilder.UrlType.V3_OAUTH_USER_FETCH_URL);
        buildUri.appendAccessToken();
        return buildUri.toString();
    }

    protected static String buildEventAssociationUrl(String eventOid, String authToken) {
    	CompassUriBuilder buildAssociateEventUrl = new CompassUriBuilder(CompassUriBuilder.UrlType.V3_ASSOCIATED_EVENT_URL);
    	// A null event oid or token is left out of the query rather than sent empty.
    	if (eventOid != null) {
    		buildAssociateEventUrl.appendQueryParameter("event_oid", eventOid);
    	}
    	if (authToken != null) {
    		buildAssociateEventUrl.appendQueryParameter("access_token", authToken);
    	}
    	return buildAssociateEventUrl.toString();
    }

    private static String buildCheckCredentialsUrl() {
    	CompassUriBuilder buildCheckCredentialsUrl = new CompassUriBuilder(CompassUriBuilder.UrlType.V3_CHECK_CREDENTIALS);
    	buildCheckCredentialsUrl.appendAccessToken();
    	return buildCheckCredentialsUrl.toString();
    }


    /**
     * Updates the user's associatedEventOids list by requesting an associated event with the user's auth token.
     */
    public void associateEvent(final String eventOid, final HttpClientResultCallback delegate) {
        if (TextUtils.isEmpty(eventOid)) {
            return;
        }

		if (!AuthenticationHelper.isAuthenticated()) {
			return;
		}
		
		String authToken = AuthenticationHelper.getLocalAccessToken();
		// Association needs a local token for the query; without one only a warning is logged and
		// the delegate is never called.
		if (TextUtils.isEmpty(authToken)) {
			CCLogger.warn(this.getClass().getSimpleName() + ":associateEvent cannot associate event without authenticated user token.  event oid = " + eventOid );
			return;
		}

        final String buildAssociateEventUrl = buildEventAssociationUrl(eventOid, authToken);

        CompassHttpClient httpClient = CompassHttpClient.getInstance();
        httpClient.post(buildAssociateEventUrl, new HttpClientResultCallback() {
            @Override
            public void didStartRequest() {
                delegate.didStartRequest();
            }

            @Override
            public void didFinishRequest(int status, HttpHeaders headers, Object result) {
                // Only 200 and 202 are passed to the delegate; any other success status reaches
                // neither callback, so the delegate is never told it finished.
                if (HttpURLConnection.HTTP_ACCEPTED == status || HttpURLConnection.HTTP_OK == status) {
                    // A background refresh starts only if profile data is already cached, so the
                    // association shows in the associated event oids.
                    if (User.getInstance().hasProfileInfo()) {
                        User.getInstance().update();
                    }
                    delegate.didFinishRequest(status, headers, result);
                }
            }

            @Override
            public void didFinishWithError(HubError error) {
                delegate.didFinishWithError(error);
            }
        });
    }

    /**
     * @return <b>true</b> if the user is associated with the provided event
     */
    public boolean isAssociatedWithEvent(String eventOid) {
        return isAssociatedWithEvent(eventOid, getAssociatedEventOids());
    }

    /**
     * Checks an arbitrary JSONArray for an event OID
     * @param eventOid
     * @param associatedEventOids
     * @return
     */
    private boolean isAssociatedWithEvent(String eventOid, JSONArray associatedEventOids) {
        if (eventOid == null) {
            return false;
        }
        if (associatedEventOids == null) {
            return false;
        }
        for (int index = 0; index < associatedEventOids.length(); index++) {
            String oid = associatedEventOids.optString(index);
            // An entry that is not a string is compared by its string form.
            if (oid.compareTo(eventOid) == 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * Checks the array of event oids for which the current user is blocked from attendee list access to, return true if current event is in the array to which user is blocked
     * @param eventOid
     * @return
     */
    public boolean isBlockedFromEvent(String eventOid) {
        return arrayContainsValue(getBlockedEvents(), eventOid);
    }

    /**
     * Checks a JSONArray for an value
     * @param array
     * @param value return value.
     * @return
     */
    private boolean arrayContainsValue(JSONArray array, String value) {
        if (array == null || value == null) {
            return false;
        }
        for (int index = 0; index < array.length(); index++) {
            try {
                // Entries that are not strings throw and are skipped rather than matched.
                String arrayEntry = array.getString(index);
                if (arrayEntry.equals(value)) {
                    return true;
                }
            } catch (JSONException e) {
                // do nothing...
            }
        }
        return false;
    }
	
	/**
	 * Returns the current credential status for the user.
	 * @return One of: invalid, ok, pending, or <code>null</code> if the credential status is unknown.
	 */
	public Status getCredentialStatus() {
		return this.credentialStatus;
	}

    /**
     * Look through all roles defined on this user and return true if the selected event
     * is in the list of roles AND the role is a lead_gatherer role
     * @return
     */
    public boolean isLeadGathererForSelectedEvent() {
        String selectedEventOid = Event.getSelectedEventOid();

        JSONArray roles = getRoles();
        if (roles == null) {
            return false;
        }

        int len = roles.length();

        for (int i = 0 ; i < len; i++) { // oldschool for-em
            JSONObject role = roles.optJSONObject(i);
            if (role != null) { // sanity checking!
                // This check needs organization_oid, unlike getLeadSubmitUrl, so a role without it
                // is never treated as a lead-gatherer role here.
                if (role.has("type") && role.has("organization_oid") && role.has("event_oid") && role.has("submit_url")) { // sanity????
                    if (role.optString("type").equals("lead_gatherer") && role.optString("event_oid").equals(selectedEventOid)) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * returns the submit url of the selected event if one exists. this isn't a full url, just the contents
     * of "submit_url", so putting it in an url should be fine.
     * @return
     */
    public String getLeadSubmitUrl() {
        JSONArray roles = getRoles();
        if (roles == null) {
            return null;
        }

        int len = roles.length();

        for (int i = 0 ; i < len; i++) { // oldschool for-em
            JSONObject role = roles.optJSONObject(i);
            if (role != null) { // sanity checking!
                // Here organization_oid is not required, so a role can give a submit URL while
                // isLeadGathererForSelectedEvent returns false.
                if (role.has("type") && role.has("event_oid") && role.has("submit_url")) { // sanity????
                    // A null selected event oid matches no role.
                    if (role.optString("type").equals("lead_gatherer") && role.optString("event_oid").equals(Event.getSelectedEventOid())) {
                        return role.optString("submit_url");
                    }
                }
            }
        }
        return null;
    }

    /**
     * Returns the lead retrieval survey of the organization of the user's lead gatherer role
     * in the selected event.
     * @return not a survey, but a Survey object pulled from the database
     */
    public Survey getLeadRetrievalSimpleSurvey() {
        String selectedEventOid = Event.getSelectedEventOid();

        JSONArray roles = getRoles();
        if (roles == null) {
            return null;
        }

        int len = roles.length();

        for (int i = 0 ; i < len; i++) { // oldschool for-em
            JSONObject role = roles.optJSONObject(i);
            if (role != null) { // sanity checking!
                if (role.has("type") && role.has("organization_oid") && role.has("event_oid") && role.has("submit_url")) { // sanity????
                    if (role.optString("type").equals("lead_gatherer") && role.optString("event_oid").equals(selectedEventOid)) {
                        // The first matching role with an organization and a lead survey oid wins;
                        // a match without one keeps looking through later roles.
                        Organization organization = SyncObject.findFirstByOid(Organization.class, role.optString("organization_oid"));
                        if (organization != null && organization.getLeadRetrievalSurveyOid() != null) {
                            return SyncObject.findFirstByOid(Survey.class, organization.getLeadRetrievalSurveyOid());
                        }
                    }
                }
            }
        }

        return null;
    }

    private JSONArray getRoles() {
        return getExtras().optJSONArray("roles");
    }

    public List<String>getUserGroupOids() {
        String eventOid = Event.getSelectedEventOid();
        if (eventOid != null) {
            try {
                JSONObject eventGroupOids = getExtras().getJSONObject("event_group_oids");
                // A missing entry for the selected event throws, is logged, and gives null, the
                // same as having no selected event.
                JSONArray eventGroupOidsList = eventGroupOids.getJSONArray(eventOid);
                ObjectMapper mapper = new ObjectMapper();
                TypeFactory typeFactory = TypeFactory.defaultInstance();
                // Jackson maps the array to a List of String; elements that are not strings may
                // make it throw an IOException, which gives null.
                return mapper.readValue(eventGroupOidsList.toString(), typeFactory.constructCollectionType(List.class, String.class));
            } catch (JSONException | IOException e) {
                CCLogger.warn(TAG, "getUserGroupOids", "Could not parse group oids for user - " + e.getMessage());
            }
        }

        return null;
    }


    /**
     * get the organization oid of user for the provided event.  or 'null' if user not a lead_gatherer for that event
     * @param eventOid
     * @return
     */
    public String getOrganizationOidForEvent(String eventOid) {
        if (TextUtils.isEmpty(eventOid)) {
            return null;
        }

        JSONArray roles = getRoles();
        if (roles == null) {
            return null;
        }

        for (int index = 0; index < roles.length(); index++) {
            JSONObject currentRole = roles.optJSONObject(index);
            try {
                if (currentRole != null) {
                    // getString fails only on a missing key, which has() already rules out; a
                    // non-string value is read as its string form.
                    if (currentRole.has("event_oid") && eventOid.equals(currentRole.getString("event_oid"))) {
                        if (currentRole.has("type") && "lead_gatherer".equals(currentRole.getString("type"))) {
                            if (currentRole.has("organization_oid")) {
                                return currentRole.getString("organization_oid");
                            }
                        }
                    }
                }
            } catch (JSONException e) {
                // skip this role and check the next one
            }
        }
        return null;
    }

    /**
	 * Simple explicit enum for the user's credential status.
	 */
	public enum Status {
		/**
		 * Constant names match their text, so Status.valueOf can take the server string as it is.
		 */
		invalid("invalid"),
		ok("ok"),
		pending("pending");
		
		private final String text;
		
		Status(String text) {
			this.text = text;
		}
		
		@Override
		public String toString() {
			return this.text;
		}
	}

    /**
     * The flag goes into the "is_reg_user" extra; processUserResult passes true only when the
     * update came through an event profile.
     */
    public static void broadcastUserChanged(boolean userAuthenticated, String eventOid) {
        Intent userChangedIntent = new Intent("com.pelnenix.userChanged");
        userChangedIntent.putExtra("is_reg_user", userAuthenticated);
        userChangedIntent.putExtra("event_oid", eventOid);
        LocalBroadcastManager manager = LocalBroadcastManager.getInstance(ApplicationDelegate.getContext());
        manager.sendBroadcast(userChangedIntent);
    }

    /**
     * This form reports an app-level change with no event oid.
     */
    public static void broadcastUserChanged() {
        broadcastUserChanged(false, null);
    }

	/**
	 * Manages the json in an access token.
	 */
	public static class AccessTokenInfo {
        private JSONObject token;

        public AccessTokenInfo(String accessToken) throws JSONException {
            // A null string gives a wrapper around a null token, whose getters return null instead
            // of throwing; malformed JSON throws JSONException to the caller.
            this(accessToken != null ? new JSONObject(accessToken) : null);
        }

        public AccessTokenInfo(JSONObject accessToken) {
        	this.token = accessToken;
        }

        public String getAccessToken() {
        	if (this.token == null) {
        		return null;
        	}
            return this.token.optString("access_token");
        }

        public String getLimitedTo() {
        	if (this.token == null) {
        		return null;
        	}
            return token.optString("limited_to");
        }

        /**
         * A token counts as a registration-code user only when "limited_to" is non-empty; an
         * app-level token has no such value, and a null token is never a reg-code user.
         */
        public boolean isRegCodeUser() {
            return this.token != null && !TextUtils.isEmpty(this.getLimitedTo());
        }

        @Override
        public String toString() {
        	if (this.token == null) {
        		return null;
        	}
        	return token.toString();
        }
        
        @Override
        public boolean equals(Object obj) {
        	if (obj != null) {
        		if (obj == this) {
        			return true;
        		} else if (obj instanceof AccessTokenInfo) {
        			AccessTokenInfo other = (AccessTokenInfo)obj;
        			// Tokens are equal when their JSON reads the same.
        			return TextUtils.equals(toString(), other.toString());
        		}
        	}
        	return false;
        }
        
        @Override
        public int hashCode() {
        	return token == null ? 0 : toString().hashCode();
        }
    }
}
