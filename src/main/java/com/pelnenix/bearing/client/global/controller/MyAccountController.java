/*
 * Shows the signed-in user's account or profile editing pages inside a web view. With the
 * attendee_profile feature on and an event selected, it stores the user's access token in a cookie
 * keyed by event OID and opens that attendee's edit page. Otherwise it builds the page URL from
 * the "url", "anchor" and "link_to" bundle arguments. shouldInterceptUrl closes the screen when
 * the page reaches the done callback URL, and opens the event directory when it reaches the bare
 * base URL. Closing with back logs a profile-dismissed analytics action.
 */
package com.pelnenix.bearing.client.global.controller;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.webkit.CookieManager;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.analytics.AnalyticsEngine;
import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.ApplicationSettings;
import com.pelnenix.bearing.client.annotation.DBContext;
import com.pelnenix.bearing.client.global.helper.PreferencesHelper;
import com.pelnenix.bearing.client.global.service.CompassUriBuilder;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.model.User;
import com.pelnenix.bearing.client.navigation.access.IntentBuilder;
import com.pelnenix.bearing.game.model.PlayerAction;
import com.pelnenix.util.CCLogger;
import com.pelnenix.util.analytics.TrackedActionType;
import com.pelnenix.util.analytics.TrackedParameterContext;
import com.pelnenix.util.analytics.TrackedParameterMap;
import com.pelnenix.util.analytics.TrackedParameterType;
import com.pelnenix.util.analytics.TrackedParameterValue;
import com.pelnenix.view.util.ProgressUtil;

import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class MyAccountController extends BaseWebViewActivity {

    /**
     * Set by the instance initializer before any lifecycle callback runs. It is used both as the
     * redirect target of the attendee edit page and as the prefix that shouldInterceptUrl matches
     * to close the screen.
     */
    final String webViewDoneUrl;

    {
        webViewDoneUrl = new CompassUriBuilder(CompassUriBuilder.UrlType.NX_WEBVIEWDONE_CALLBACK)
                .build().toString();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Runs on every start, including a return from the background, so the trigger can be
        // registered more than once per activity instance.
        registerPlayerAction(PlayerAction.TriggerName.VIEW_YOUR_PROFILE);
    }

    @Override
    protected void onStartup(Bundle args) {
        final String url;
        final String eventOid = Event.getSelectedEventOid();

        // Both conditions are required. With no selected event there is no event OID to key the
        // token cookie, so the account/profile path is used instead.
        if (ApplicationSettings.isFeatureEnabled("attendee_profile")
            && !TextUtils.isEmpty(eventOid)) {
            //Go to attendee profile page in-event
            final CompassUriBuilder cookieUriBuilder = new CompassUriBuilder(CompassUriBuilder.UrlType.V3_ATTENDEE_PROFILE);
            // The cookie is scoped to the bare attendee-profile base URL, without the path
            // appended below, so it covers every page under that base.
            final String cookieUrl = cookieUriBuilder.build().toString();

            final CompassUriBuilder uriBuilder = new CompassUriBuilder(CompassUriBuilder.UrlType.V3_ATTENDEE_PROFILE);
            // Yields roughly <attendee-profile base>/attendees/<user
            // ident>/edit?redirect-url=<done callback URL>. When the page redirects there,
            // shouldInterceptUrl closes this screen.
            uriBuilder.appendPath("attendees")
                    .appendPath(User.getInstance().getIdent())
                    .appendPath("edit")
                    .appendQueryParameter("redirect-url", webViewDoneUrl);
            url = uriBuilder.build().toString();

            JSONObject cookieValue = new JSONObject();
            try {
                // The cookie body is a JSON object with one entry that maps the selected event OID
                // to the access token, sent as user_tokens={"<oid>":"<token>"}.
                cookieValue.put(eventOid, User.getInstance().getAccessToken());
                CookieManager cookieManager = CookieManager.getInstance();
                String cookie = "user_tokens=" + cookieValue.toString();
                // The cookie is set before loadUrl, so the first request for the edit page already
                // carries the token.
                cookieManager.setCookie(cookieUrl, cookie);
            } catch (JSONException e) {
                CCLogger.error(TAG, "onStartup", "Error setting cookie", e);
                // If the cookie cannot be built, the screen closes without loading any page.
                finish();
                return;
            }
            getWebView().loadUrl(url);
        } else {
            String uc = getUrlCommand(args);
    
            // Without a "url" argument nothing is loaded, and the web view stays empty.
            if (!TextUtils.isEmpty(uc)) {
                String an = getAnchor(args);
                String linkTo = getLinkTo(args);
                url = getWebPageUrl(uc, an, linkTo).toString();
                getWebView().loadUrl(url);
            }
        }
    }

    @Override
    protected void themeProgressBar(ProgressBar progressBar) {
        // APP context means no event is selected (see getDBContextType), so the spinner uses the
        // app theme rather than the event theme chosen by the base class.
        if (getDBContextType() == DBContext.DBContextType.APP) {
            ProgressUtil.themeIndeterminateProgressBarWithAppTheme(progressBar);
        } else {
            super.themeProgressBar(progressBar);
        }
    }

    @Override
    public boolean shouldInterceptUrl(String url) {
        // This is a prefix match, so the callback URL with any query string or fragment added
        // still closes the screen. A short confirmation toast is shown first.
        if (webViewDoneUrl != null && url.startsWith(webViewDoneUrl)) {
            Toast.makeText(ApplicationDelegate.getContext(),
                    R.string.profile_changed_warning,
                    Toast.LENGTH_SHORT)
                    .show();

            finish();
            return true;
        }
        String baseUrl = new CompassUriBuilder(CompassUriBuilder.UrlType.V3_BASE_URL).build().toString();
        // compareTo returns 0 only for an exact string match, so a base URL with any path or query
        // is not intercepted. The event directory is started without finishing this activity.
        if (0 == baseUrl.compareTo(url)) {
            Intent homePageIntent = new IntentBuilder().buildEventDirectoryIntent(this);
            startActivity(homePageIntent);
            return true;
        }

        // Returning false lets the web view load the URL normally.
        return false;
    }

    /**
     * Maps the "url" command to a page type: "account" gives the user account page and "profile"
     * gives the registration-code profile page. Any other command gives null.
     */
    protected CompassUriBuilder getWebPageBaseUriBuilder(String uc) {
        CompassUriBuilder result = null;

        if (uc.equals("account")) {
            result = new CompassUriBuilder(CompassUriBuilder.UrlType.V3_COMPASS_USER_ACCOUNT_URL);
        } else if (uc.equals("profile")) {
            result = new CompassUriBuilder(CompassUriBuilder.UrlType.V3_REG_CODE_USER_PROFILE_URL);
        }

        return result;
    }

    protected String getUrlCommand(Bundle args) {
        String result = null;

        if (args != null) {
            result = args.getString("url");
        }

        return result;
    }

    /**
     * Parameters are added in this order: the profile-only event and product parameters, then
     * app_view=true, the access token and redirect_uri. Because app_view is always added, the
     * built URL already has a query, so the "&" used for link_to below joins it correctly.
     */
    protected Uri getWebPageUrl(String uc, String an, String linkTo) {
        Uri result = null;

        CompassUriBuilder uriBuilder = getWebPageBaseUriBuilder(uc);

        if (uc.equals("profile")) {
            String eventOid = Event.getSelectedEventOid();

            if (!TextUtils.isEmpty(eventOid)) {
                uriBuilder.appendQueryParameter("requested_event", eventOid);
            }

            uriBuilder.appendQueryParameter("product", "Android");
        }
        uriBuilder.appendQueryParameter("app_view", Boolean.toString(true));

        // Append Access Token
        uriBuilder.appendAccessToken();

        uriBuilder.appendQueryParameter("redirect_uri",
                new CompassUriBuilder(CompassUriBuilder.UrlType.NX_WEBVIEWDONE_CALLBACK).toString());

        // The anchor takes precedence. If it is present, link_to is ignored, and the anchor is
        // appended as a fragment after the full query.
        if (!TextUtils.isEmpty(an)) {
            StringBuilder sb = new StringBuilder();

            sb.append(uriBuilder.build());
            sb.append("#");
            sb.append(an);

            result = Uri.parse(sb.toString());
        } else if (!TextUtils.isEmpty(linkTo)) {
            StringBuilder sb = new StringBuilder();

            sb.append(uriBuilder.build());
            sb.append("&");
            sb.append("link_to");
            sb.append("=");
            // Lowercased with the English locale so that the result does not depend on the device
            // language. For example, "Photos" becomes link_to=photos.
            sb.append(linkTo.toLowerCase(Locale.ENGLISH));

            result = Uri.parse(sb.toString());
        } else {
            result = uriBuilder.build();
        }

        return result;
    }

    private String getAnchor(Bundle args) {
        String result = null;
        if (args != null) {
            result = args.getString("anchor");
        }
        return result;
    }

    private String getLinkTo(Bundle args) {
        String result = null;
        if (args != null) {
            result = args.getString("link_to");
        }
        return result;
    }

    @Override
    protected void setTitle(Bundle args) {

        // An explicit "title" argument, or no arguments at all, is handled by the base class.
        // Otherwise the title comes from the "url" command.
        if (args == null || args.containsKey("title")) {
            super.setTitle(args);
        } else {
            String uc = getUrlCommand(args);
            int titleId = 0;

            if ("account".equals(uc)) {
                titleId = R.string.account_settings_title;
            } else if ("profile".equals(uc)) {
                titleId = R.string.edit_profile_title;
            } else {
                // Unknown commands leave the current title unchanged.
                return;
            }

            setTitle(getString(titleId));
        }
    }

    @Override
    protected DBContext.DBContextType getDBContextType() {
        DBContext.DBContextType result;

        // Chooses EVENT whenever an event is selected and APP otherwise. This choice drives the
        // progress bar theme.
        Event event = Event.getSelectedEvent();

        if (event != null) {
            result = DBContext.DBContextType.EVENT;
        } else {
            result = DBContext.DBContextType.APP;
        }

        return result;
    }

    @Override
    protected void actionOnSuccess() {
        // Clears the first-load flag once the base class reports a successful load.
        PreferencesHelper.setIsFirstLoad(false);
    }

    @Override
    public void onBackPressed() {
        // The base handling runs first, and the dismissal is logged after it, on every back press.
        super.onBackPressed();
        final TrackedParameterMap trackedParameterMap = new TrackedParameterMap();
        trackedParameterMap.put(TrackedParameterType.ACTION_CONTEXT, TrackedParameterContext.ACTION_CONTEXT_PROFILE_PAGE);
        trackedParameterMap.put(TrackedParameterType.ACTION, TrackedParameterValue.PROFILE_DISMISSED_ACTION);
        trackedParameterMap.put(TrackedParameterType.TYPE, TrackedParameterValue.ALL_PROFILE_TYPE);
        AnalyticsEngine.logAction(TrackedActionType.PROFILE_ACTION, trackedParameterMap);
    }
}
