package com.pelnenix.bearing.client.account;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.analytics.AnalyticsEngine;
import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.ApplicationSettings;
import com.pelnenix.bearing.client.eventguide.dialog.SimpleAlertDialogBuilder;
import com.pelnenix.bearing.client.eventguide.helper.ActiveEventHelper;
import com.pelnenix.bearing.client.global.helper.PreferencesHelper;
import com.pelnenix.bearing.client.global.service.CompassUriBuilder;
import com.pelnenix.bearing.client.model.AppSetting;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.model.User;
import com.pelnenix.bearing.game.GameState;
import com.pelnenix.bearing.game.model.Player;
import com.pelnenix.bearing.game.service.PlayerActions;
import com.pelnenix.bearing.net.NetworkAvailabilityCheck;
import com.pelnenix.bearing.net.httpclient.CompassHttpClient;
import com.pelnenix.bearing.net.httpclient.CompassHttpResult;
import com.pelnenix.util.CCLogger;
import com.pelnenix.util.analytics.TrackedParameterValue;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Performs the steps of the OAuth 2.0 authorization code grant flow against
 * the authentication service. Anywhere that the authentication server needs
 * to be called, this is the class to use.
 */
public class AuthenticationHelper {
	private static final String TAG = "AuthenticationHelper";

	/**
	 * Checks whether an access token is stored locally.
	 *
	 * @return true if a non-empty access token is stored.
	 */
	public static boolean isAuthenticated() {
		return !TextUtils.isEmpty(getLocalAccessToken());
	}

	/**
	 * Handle access token response from Web view during authentication process so
	 * that we can initialize our session.
	 *
	 * @param jsonString the response to parse
	 * @param persist    whether to save the response and extract the token from it
	 * @return the access token, if it was successfully retrieved.
	 */
	protected String parseAccessToken(String jsonString, boolean persist) {
		// Null input or a JSON failure leaves the result null.
		String accessToken = null;
		if (jsonString != null) {
			try {
				if (persist) {
					// The raw response is stored before parsing, so a response missing
					// "access_token" is still saved even though null is returned.
					saveAccessToken(jsonString);
					User.getInstance().updateAppAccessTokenInfo();
					accessToken = new JSONObject(jsonString).getString("access_token");
				}
				else {
					// Without persist the input is returned unchanged as the token.
					accessToken = jsonString;
				}
			}
			catch (JSONException e) {
				CCLogger.error("AuthenticationHelper: parseAccessToken failed " + e.getMessage());
			}
		}
		return accessToken;
	}

	/**
	 * Logs in to the event named in the passed uri. New authentication model requires the user to be in the correct
	 * session at all times, so this event should almost certainly match the active event on the
	 * activity.
	 */
	public boolean authenticateWithHubResponseUri(final Uri loginUri) {
		final String hubCode = parseHubCodeFromUri(loginUri);
		final String eventOid = parseEventOidFromUri(loginUri);
		String token = authenticateWithHubCodeAndEventOid(hubCode, eventOid);
		return (!TextUtils.isEmpty(token));
	}

	/* AUTHENTICATION LOGIC METHODS */

	public String authenticateWithHubCodeAndEventOid(final String hubCode, final String eventOid) {
		String accessToken = null;
		// With the inactivity timeout off, the event is always logged out before signing in; with
		// it on, only a change of user triggers that below.
		if (!ApplicationSettings.isFeatureEnabled("login_inactivity_timeout")) {
			logOutOfEvent(eventOid);
		}
		// Step A
		if (hubCode != null) {
			final String accessTokens = fetchAccessTokenWithHubCode(hubCode);
			if (!TextUtils.isEmpty(accessTokens)) {
				if (User.getInstance().getIdent() != null
						&& TextUtils.isEmpty(User.getInstance().getIdent()) == false) {
					// loggedInAsSameUser is false when the timeout feature is off or the JSON is
					// bad, which also leads to a logout.
					if (loggedInAsSameUser(accessTokens) == false) {
						logOutOfEvent(eventOid);
					}
				}
				// Step B
				accessToken = parseAccessToken(accessTokens, true);
			}
		}

		// Step C (only if step was successful)
		if (accessToken != null) {
			// The player merge runs only after the token was parsed and stored.
			registerPlayer(eventOid, accessToken);
			return accessToken;
		} else {
			CCLogger.error(TAG, "authenticateWithHubResponseUri",
					String.format("authenticateWithHubResponseUri : Failed to Authenticate with hub. eventOid = %s", eventOid));
		}
		return null;
	}

	/**
	 * Compares the "user_ident" in the token response with the current user's ident.
	 */
	private boolean loggedInAsSameUser(String accessTokens) {
		boolean isSameUser = false;
		if (ApplicationSettings.isFeatureEnabled("login_inactivity_timeout")) {
			try {
				JSONObject jsonObject = new JSONObject(accessTokens);
				String tokenIdent = jsonObject.getString("user_ident");
				isSameUser = User.getInstance().getIdent().equals(tokenIdent);
			} catch (JSONException e) {
				CCLogger.error("loggedInAsSameUser: failed converting to json " + e.getMessage());
			}
		}
		return isSameUser;
	}

	private void registerPlayer(String eventOid, String accessToken) {
		// If the game isn't enabled don't bother merging players
		if (!new GameState().isGameEnabled()) {
			return;
		}
		// An app-level login carries no event oid, so there is no event player to merge.
		if (TextUtils.isEmpty(eventOid)) {
			CCLogger.warn(TAG, "registerPlayer", "Skipping anonymous player merge - logging in at app level.");
			return;
		}
		// Now we have passed all the requirements to begin executing merging of
		// anonymous player.
		Player currentPlayer = Player.loadCurrentPlayer(ApplicationDelegate.getContext().getContentResolver(), eventOid);
		// Current player exists but has no access token, clear logged
		// out user data and create new client user
		if ((currentPlayer != null) && TextUtils.isEmpty(currentPlayer.getAnonymousAccessToken())) {
			// The reload after clearing may return null, which takes the warning branch below.
			Player.clearCurrentPlayer(ApplicationDelegate.getContext().getContentResolver());
			currentPlayer = Player.loadCurrentPlayer(ApplicationDelegate.getContext().getContentResolver(), eventOid);
		}

		if (null != currentPlayer) {
			// Process actions that might be stuck before merging
			PlayerActions playerActions = new PlayerActions(eventOid,
					currentPlayer.getUUID(),
					currentPlayer.getAnonymousAccessToken());
			// Stored actions are sent with the anonymous token first, since the merge replaces
			// that identity.
			playerActions.processStoredPlayerActions();

			Player mergePlayer = currentPlayer.merge(ApplicationDelegate.getContext().getContentResolver(), accessToken, eventOid);
			if (mergePlayer == null) {
				CCLogger.error(TAG, "authenticateWithHubResponseUri",
						"Failed to merge anonymous player.");
			}
		} else {
			CCLogger.warn(TAG, "Unable to merge anonymous player - current player is not available.");
		}
	}

	/* URL STRING BUILDING METHODS */

	public static String buildAuthorizationUrl(String choice, String eventOid, boolean isSessionTimeout) {
		CompassUriBuilder compassUriBuilder;
		// With an event oid the URL targets that event; without one it is the app-level authorize
		// URL.
		if (!TextUtils.isEmpty(eventOid)) {

			if (ApplicationSettings.isFeatureEnabled("login_update")) {
				Context context = ApplicationDelegate.getContext();
				String loginPortal = context.getString(R.string.cc_login_portal);
				Uri.Builder uriBuilder = new Uri.Builder();
				uriBuilder.scheme("https")
						.authority(loginPortal)
						.appendPath("login")
						.appendQueryParameter("event_oid", eventOid);
				compassUriBuilder = new CompassUriBuilder(uriBuilder.toString());
			} else {
				compassUriBuilder = new CompassUriBuilder(CompassUriBuilder.UrlType.V3_OAUTH_AUTHENTICATE_EVENT_URL);
			}

			if (ApplicationSettings.isFeatureEnabled("attendee_set_up")) {
				compassUriBuilder.appendQueryParameter("authentication-agent", "android");
				compassUriBuilder.appendQueryParameter("style-context", "android");
			}
		} else {
			compassUriBuilder = new CompassUriBuilder(CompassUriBuilder.UrlType.V3_OAUTH_AUTHENTICATE_URL);
		}
		// The time parameter makes each URL distinct.
		compassUriBuilder.appendQueryParameter("redirect_uri", buildRedirectUrl());
		compassUriBuilder.appendQueryParameter("device", PreferencesHelper.getDeviceId());
		compassUriBuilder.appendQueryParameter("time", Long.toString(System.currentTimeMillis()));

		// Ask the portal for the "switch account" choice when requested or when already logged in with profiles.
        if ((choice != null && choice.compareTo("switch") == 0) || (isAuthenticated() && User.getInstance().hasUserProfiles())) {
			// Passing "switch" explicitly or already being signed in with profiles both ask the
			// portal for the switch choice.
			compassUriBuilder.appendQueryParameter("choice", "switch");
		}

		// The logout reason is sent only for an inactivity timeout with the feature enabled.
		if (ApplicationSettings.isFeatureEnabled("login_inactivity_timeout") && isSessionTimeout) {
			compassUriBuilder.appendQueryParameter("logout", "inactivity");
		}

		addRegCodeUserInfo(compassUriBuilder);
		return compassUriBuilder.toString();
	}

	public static String buildAuthConfirmationUrl(String mediaType, String confirmationId) {
		Context context = ApplicationDelegate.getContext();
		String loginPortal = context.getString(R.string.cc_login_portal);
		Uri.Builder uriBuilder = new Uri.Builder();
		uriBuilder.scheme("https")
				.authority(loginPortal)
				.appendPath(mediaType)
				.appendPath("confirm")
				.appendPath(confirmationId)
				.appendQueryParameter("redirect_uri", buildRedirectUrl())
				.appendQueryParameter(
						"device",
						PreferencesHelper.getDeviceId());

        if (ApplicationSettings.isFeatureEnabled("attendee_set_up")) {
            uriBuilder.appendQueryParameter("authentication-agent", "android")
                    .appendQueryParameter("style-context", "android");
        }
		return uriBuilder.toString();
	}

	private static void addRegCodeUserInfo(CompassUriBuilder compassUriBuilder) {
		// A signed-in user with profiles sends the current token as merge_token so the new login
		// can be joined to it.
		if (isAuthenticated() && User.getInstance().hasUserProfiles()) {
			compassUriBuilder.appendQueryParameter("merge_token", getLocalAccessToken());
		}
	}

	public static String buildSignUpUrl() {
		// The selected event is read twice; both reads must agree for the URL type and event_oid
		// to match.
		CompassUriBuilder.UrlType urlType = Event.getSelectedEventOid() != null
				? CompassUriBuilder.UrlType.V3_OAUTH_AUTHENTICATE_EVENT_URL
				: CompassUriBuilder.UrlType.V3_OAUTH_AUTHENTICATE_URL;
		CompassUriBuilder compassUriBuilder = new CompassUriBuilder(urlType);
		compassUriBuilder.appendQueryParameter("choice", "sign-up");
		compassUriBuilder.appendQueryParameter("redirect_uri", buildRedirectUrl());

		String eventOid = Event.getSelectedEventOid();
		if (eventOid != null) {
			compassUriBuilder.appendQueryParameter("event_oid", eventOid);
		}

		compassUriBuilder.appendQueryParameter("time", Long.toString(System.currentTimeMillis()));

		if (ApplicationSettings.isFeatureEnabled("attendee_set_up")) {
			compassUriBuilder.appendQueryParameter("authentication-agent", "android");
			compassUriBuilder.appendQueryParameter("style-context", "android");
		}
		addRegCodeUserInfo(compassUriBuilder);
		return compassUriBuilder.toString();
	}

	public String buildLogOutUrl() {
		CompassUriBuilder compassUriBuilder = new CompassUriBuilder(
				CompassUriBuilder.UrlType.V3_OAUTH_LOGOUT_URL);
		String accessToken = getLocalAccessToken();
		// Without a stored token the logout URL carries no access_token.
		if (accessToken != null) {
			compassUriBuilder.appendQueryParameter("access_token", accessToken);
		}
		return compassUriBuilder.toString();
	}

	protected static String buildRedirectUrl() {
		CompassUriBuilder redirectBuilder = new CompassUriBuilder(CompassUriBuilder.UrlType.NX_AUTHENTICATE_CALLBACK);
		return redirectBuilder.toString();
	}

	/**
	 * Returns null for a null hub code, which makes fetchAccessTokenWithHubCode skip the request.
	 */
	protected String buildAccessTokenUrlWithHubCode(String hubCode) {
		String uriString = null;
		if (hubCode != null) {
			CompassUriBuilder compassUriBuilder = new CompassUriBuilder(CompassUriBuilder.UrlType.V3_OAUTH_TOKEN_FETCH_URL);
			compassUriBuilder.appendQueryParameter("code", hubCode);
			compassUriBuilder.appendQueryParameter("client_id", "YOUR_CLIENT_ID");
			compassUriBuilder.appendQueryParameter("client_secret", "YOUR_CLIENT_SECRET");
			compassUriBuilder.appendQueryParameter("metric_id", AnalyticsEngine.getMetricId());
			uriString = compassUriBuilder.toString();
		}
		return uriString;
	}

	protected String fetchAccessTokenWithHubCode(final String hubcode) {
		final String url = buildAccessTokenUrlWithHubCode(hubcode);
		String accessToken = null;
		if (url != null) {
			CompassHttpClient client = CompassHttpClient.getInstance();
			// Blocking request; must not run on the main thread.
			CompassHttpResult result = client.synchronousGet(url);
			if (result != null && result.getResult() != null) {
				accessToken = result.getResult().toString();
			}
		}
		return accessToken;

	}

	protected String parseHubCodeFromUri(final Uri uri) {
		if (uri == null) {
			return null;
		}
		final String responseType = uri.getQueryParameter("response_type");
		// A code is accepted only when response_type is "code", compared ignoring case.
		if (responseType != null && responseType.equalsIgnoreCase("code")) {
			return uri.getQueryParameter("code");
		}
		return null;
	}

	protected String parseEventOidFromUri(final Uri uri) {
		if (uri == null) {
			return null;
		}

		return uri.getQueryParameter("event");
	}

	/* TOKEN STORAGE METHODS */

	/**
	 * Saves the received access token for later use.
	 */
	public static void saveAccessToken(String jsonString) {
		User.getInstance().setAccessToken(jsonString);
	}

	/**
	 * Clears the access token.
	 */
	public static void clearAccessToken() {
		// Deletes the stored "tokenInfo" setting; absence is not an error.
		AppSetting appSetting = AppSetting.settingForName("tokenInfo");
		if (appSetting != null) {
			appSetting.delete();
		}
	}

	/**
	 * Returns the stored access token as a string.
	 */
	public static String getLocalAccessToken() {
		return User.getInstance().getAccessToken();
	}

	/**
	 * Handles clearing out all of the authentication credentials along with and
	 * updates to the UI. If you just need to clear out the credentials in the
	 * background use the clearAccessToken()
	 */
	public static void logOut(FragmentActivity activity, CleanupLogoutTaskDelegate delegate) {
		AnalyticsEngine.logAuthMetrics(TrackedParameterValue.AUTH_ACTION_LOGOUT);
		CleanupLogoutTask task = new CleanupLogoutTask(activity, delegate);
		// Cleanup runs as a background task, so logout finishes after this returns.
		task.execute();
	}

	/**
	 * Called when need to logout user.
	 */
	public static void cleanupLogout() {
		LogOutCleanupManager logOutCleanupManager = new LogOutCleanupManager();
		logOutCleanupManager.clean();
	}

	/**
	 * Called when need to logout a specific event.
	 */
	public void logOutOfEvent(String eventOid) {
		LogOutCleanupManager logOutCleanupManager = new LogOutCleanupManager();
		logOutCleanupManager.clean(eventOid);
	}

	/**
	 * One-shot destination consumed and reset by the next redirect to the login page.
	 */
	private static String destinationUrl;

	public static void redirectToLoginPage(Context context, String nxUrlText) {
		destinationUrl = nxUrlText;
		redirectToLoginPage(context, false, false);
	}

	public static void redirectToLoginPage(Context context, final boolean createAccount, boolean isSessionTimeout) {
		if (context == null) {
			return;
		}

		// Without a network, only an inactivity timeout may proceed to the login page.
        if (!NetworkAvailabilityCheck.isNetworkAvailable() && !isSessionTimeout) {
            SimpleAlertDialogBuilder.showCheckConnectivityDialog(context);
            return;
        }

		String eventOid = Event.getSelectedEventOid();
		// The cast requires an Activity context; any other Context throws.
		Activity activity = (Activity) context;
		Intent loginIntent = new Intent(activity, AuthenticationController.class);
		Bundle b = new Bundle();
		b.putString("auth_action", createAccount ? "signup" : "login");
		b.putBoolean("inactivityTimeout", isSessionTimeout);
		if (eventOid != null) {
			b.putString("event_oid", eventOid);

			// Pass active event data to login flow.
			ActiveEventHelper.bundleActiveEvent(activity, b);
		}
		b.putString("nx_url_to_open_next",destinationUrl);
		loginIntent.putExtras(b);
        loginIntent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        // Request code 200 identifies the login result in onActivityResult.
        activity.startActivityForResult(loginIntent, 200);
		// Reset so a later login does not reopen the same destination.
		destinationUrl = "";
	}

	public static void checkUserInactivity(Activity activity) {
        // Redirect to login when the user has been inactive longer than the event's limit
		if (!ApplicationSettings.isFeatureEnabled("login_inactivity_timeout")) {
			return;
		}
		Event event = ActiveEventHelper.getActiveEvent(activity);
		if (event != null) {
			if (!AuthenticationHelper.isAuthenticated()) {
				return;
			}
			long inactiveStartTime = PreferencesHelper.getInactivityTimestampForEvent(event.getOid());
			// 0 means no inactivity period has been recorded for this event.
			if (inactiveStartTime == 0) {
				return;
			}
			Long inactiveLimit = event.getInactiveLimitSeconds();
			if (inactiveLimit == null) {
				return;
			}
			// The timestamp is cleared before comparing, so each recorded inactivity period is
			// checked only once.
			PreferencesHelper.setInactivityTimestampForEvent(event.getOid(), 0L);
			long currentTime = System.currentTimeMillis();
			long timeElapsed = currentTime - inactiveStartTime;
			// The limit is in seconds and the times in milliseconds; a 900 s limit becomes 900000
			// ms.
			inactiveLimit = inactiveLimit * 1000;
			if (timeElapsed > inactiveLimit) {
				redirectToLoginPage(activity, false, true);
			}
		}
	}
}
