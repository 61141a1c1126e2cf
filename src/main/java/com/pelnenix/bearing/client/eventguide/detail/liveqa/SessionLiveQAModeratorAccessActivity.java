/*
 * Shows a moderator web page for a session's live Q&A in a WebView, with refresh by pull-down or a
 * toolbar action. onCreate reads "session_oid" from the intent and stops early if the extras or
 * the oid are missing or the device is offline. Otherwise it sets up swipe refresh, configures the
 * WebView, and installs a client that hides the page and shows a spinner while loading. It then
 * loads a URL built from the session oid and the stored access token. Both refresh paths log an
 * analytics action, check connectivity, then reload, and every onStart logs a page view.
 */
package com.pelnenix.bearing.client.eventguide.detail.liveqa;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.analytics.AnalyticsEngine;
import com.pelnenix.bearing.client.account.AuthenticationHelper;
import com.pelnenix.bearing.client.eventguide.dialog.SimpleAlertDialogBuilder;
import com.pelnenix.bearing.client.global.service.CompassUriBuilder;
import com.pelnenix.bearing.net.NetworkAvailabilityCheck;
import com.pelnenix.bearing.widget.BaseToolbarActivity;
import com.pelnenix.util.analytics.TrackedActionType;
import com.pelnenix.util.analytics.TrackedParameterMap;
import com.pelnenix.util.analytics.TrackedParameterType;
import com.pelnenix.util.analytics.TrackedParameterValue;

/**
 * Activity for viewing Session Live Q&A.
 */
public class SessionLiveQAModeratorAccessActivity extends BaseToolbarActivity
{

    /**
     * Kept from onCreateOptionsMenu so the web view client can disable and re-enable the refresh
     * item; it is null until the menu exists, which the client checks.
     */
    Menu optionsMenu;
    /**
     * Set from the "session_oid" extra and passed as is to every analytics call; stays null if
     * onCreate returns before reading it.
     */
    String sessionOid;
    private ProgressBar progressBar;
    private SwipeRefreshLayout swipeRefreshLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Get input params
        Bundle bundle = getIntent().getExtras();

        // Without extras or an oid, onCreate returns before the title, up button and web view are
        // set up.
        if (bundle == null)
        {
            return;
        }
        sessionOid = bundle.getString("session_oid");
        if (sessionOid == null)
        {
            return;
        }

        // Create layout
        setTitle(R.string.live_q_a_moderator_view_title);
        showUpButton();

        // Check for network connectivity
        if (!NetworkAvailabilityCheck.isOnline())
        {
            // Started offline: only the dialog shows, and swipe refresh and the WebView stay
            // unset, which reloadPage guards against.
            SimpleAlertDialogBuilder.showCheckConnectivityDialog(this);
            return;
        }

        initSwipeRefresh();

        WebView webView = (WebView) findViewById(R.id.moderator_external_web_page);
        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setDomStorageEnabled(true);
        webSettings.setAllowFileAccess(true);
        // No cache mode together with the disabled app cache sends every load and reload to the
        // network.
        webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        webSettings.setAppCacheEnabled(false);
        // Disable hardware acceleration
        webView.setLayerType(WebView.LAYER_TYPE_SOFTWARE, null);

        WebViewClient webViewClient = new
                SessionLiveQAModeratorAccessActivity.ModeratorWebViewClient();
        webView.setWebViewClient(webViewClient);

        // Null when the user is not authenticated, in which case nothing is loaded.
        String viewQuestionsUrl = getModeratorWebViewUrl(sessionOid);
        if (!TextUtils.isEmpty(viewQuestionsUrl))
        {
            webView.loadUrl(viewQuestionsUrl);
        }

        progressBar = (ProgressBar) findViewById(R.id.progress_bar);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Stored before inflating; the refresh item is later found in it by id.
        optionsMenu = menu;

        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.live_qa_moderator_view, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onStart()
    {
        super.onStart();

        TrackedParameterMap params = new TrackedParameterMap();
        // Logs whatever title is set at this point, which is the moderator view title when
        // onCreate ran through.
        params.put(TrackedParameterType.VIEW_TITLE, getTitle());
        params.put(TrackedParameterType.ENTITY_TABLE_NAME, "activities");
        params.put(TrackedParameterType.ENTITY_RECORD_OID, sessionOid);
        AnalyticsEngine.pageViewed(TrackedActionType.EVENT_PAGE_VIEWED, TrackedParameterType
                .VIEW_TYPE_LIVE_QA, null, null, params);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // The toolbar action logs as tap-to-refresh while the pull gesture logs as
        // pull-to-refresh; both reload the same way.
        switch (item.getItemId())
        {
            case R.id.action_refresh_moderator_view:
                logLiveQARefreshAction(TrackedParameterValue.LIVE_QA_ACTION_TAP_TO_REFRESH);
                reloadPage();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();

        // Looked up again rather than kept in a field; child views are removed before the WebView
        // is destroyed.
        WebView webView = (WebView) findViewById(R.id.moderator_external_web_page);
        if (webView != null)
        {
            webView.removeAllViews();
            webView.destroy();
        }
    }

    String getModeratorWebViewUrl(String oid)
    {
        // Unauthenticated users get null, which onCreate treats as nothing to load.
        if (!AuthenticationHelper.isAuthenticated())
        {
            return null;
        }

        // The session oid becomes the last path segment of the moderator base URL, and the local
        // access token is added as the moderator_token query parameter.
        CompassUriBuilder builder = new CompassUriBuilder(CompassUriBuilder.UrlType.V3_LIVE_QA_MODERATOR_WEBVIEW);
        builder.appendPath(oid);
        String accessToken = AuthenticationHelper.getLocalAccessToken();
        builder.appendQueryParameter("moderator_token", accessToken);

        return builder.toString();
    }

    @Override
    protected int specifyContentViewId()
    {
        return R.layout.view_live_qa_moderator_access;
    }

    private void initSwipeRefresh()
    {
        swipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.webview_swipe_refresh);
        SwipeRefreshLayout.OnRefreshListener listener = new SwipeRefreshLayout.OnRefreshListener()
        {
            @Override
            public void onRefresh()
            {
                logLiveQARefreshAction(TrackedParameterValue.LIVE_QA_ACTION_PULL_TO_REFRESH);
                // While refreshing is set, onPageStarted leaves the progress bar hidden, and
                // onPageFinished clears this spinner.
                swipeRefreshLayout.setRefreshing(true);
                reloadPage();
            }
        };
        swipeRefreshLayout.setOnRefreshListener(listener);
    }

    private void reloadPage()
    {
        // Offline: show the dialog and stop any swipe spinner so it does not keep spinning with no
        // load running.
        if (!NetworkAvailabilityCheck.isOnline())
        {
            SimpleAlertDialogBuilder.showCheckConnectivityDialog(this);
            // Not set up when the activity was started offline
            if (swipeRefreshLayout != null)
            {
                swipeRefreshLayout.setRefreshing(false);
            }
            return;
        }
        WebView webView = (WebView) findViewById(R.id.moderator_external_web_page);
        webView.reload();
    }

    private void logLiveQARefreshAction(TrackedParameterValue paramValue)
    {
        TrackedParameterMap params = new TrackedParameterMap();
        // Every action logged here is tagged as a moderator action on an "activities" record.
        params.put(TrackedParameterType.LIVE_QA_USER_TYPE, TrackedParameterValue.LIVE_QA_USER_TYPE_MODERATOR);
        params.put(TrackedParameterType.ACTION, paramValue);
        params.put(TrackedParameterType.ENTITY_TABLE_NAME, "activities");
        params.put(TrackedParameterType.ENTITY_RECORD_OID, sessionOid);
        AnalyticsEngine.logAction(TrackedActionType.LIVE_QA_ACTION, params);
    }

    /**
     * Web view client that toggles the loading indicators and the refresh action while a page loads
     */
    private final class ModeratorWebViewClient extends WebViewClient
    {

        public ModeratorWebViewClient()
        {
            super();
        }

        @Override
        public void onPageStarted(WebView webView, String url, Bitmap favicon)
        {
            // The page stays hidden until onPageFinished, and the refresh item is disabled so it
            // cannot be used while a load is running.
            webView.setVisibility(View.INVISIBLE);
            // Only one spinner shows at a time: a pull-to-refresh already shows its own.
            if (!swipeRefreshLayout.isRefreshing())
            {
                progressBar.setVisibility(View.VISIBLE);
            }
            if (optionsMenu != null)
            {
                MenuItem item = optionsMenu.findItem(R.id.action_refresh_moderator_view);
                if (item != null)
                {
                    item.setEnabled(false);
                }
            }
        }

        @Override
        public void onPageFinished(WebView view, String url)
        {
            // Undoes everything onPageStarted changed: page visible, both spinners off, refresh
            // item enabled.
            view.setVisibility(View.VISIBLE);
            progressBar.setVisibility(View.GONE);
            swipeRefreshLayout.setRefreshing(false);
            if (optionsMenu != null)
            {
                MenuItem item = optionsMenu.findItem(R.id.action_refresh_moderator_view);
                if (item != null)
                {
                    item.setEnabled(true);
                }
            }
        }
    }

}
