package com.pelnenix.bearing.client.global.controller;

import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.annotation.DBContext;
import com.pelnenix.bearing.widget.BaseToolbarActivity;

/**
 * A screen showing a web page. The subclass loads its page in onStartup and may take over urls
 * the page opens; a spinner shows while a page loads.
 */
public abstract class BaseWebViewActivity extends BaseToolbarActivity {
    public static final String TAG = BaseWebViewActivity.class.getSimpleName();

    private WebView webView;
    private ProgressBar progressBar;

    @Override
    protected int specifyContentViewId() {
        return R.layout.base_web_view_layout;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        showUpButton();
        // The progress bar is found before the client is set because the client's callbacks use
        // it.
        progressBar = (ProgressBar) findViewById(R.id.web_view_progress);
        themeProgressBar(progressBar);
        webView = (WebView) findViewById(R.id.web_view);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Returning true stops the WebView loading the url. The default false lets every
                // url load in the page.
                return shouldInterceptUrl(url);
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                progressBar.setVisibility(View.VISIBLE);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                progressBar.setVisibility(View.GONE);
                // Runs for every page that finishes loading in this view, not only the first.
                actionOnSuccess();
            }
        });
        // The title is set before onStartup, so onStartup may still change it. Both calls receive
        // null when the intent has no extras.
        setTitle(getIntent().getExtras());
        onStartup(getIntent().getExtras());
    }

    /**
     * Loads the screen's page, from the launch arguments.
     */
    protected abstract void onStartup(Bundle args);

    /**
     * True when the activity handles the url itself instead of the page loading it.
     */
    public boolean shouldInterceptUrl(String url) {
        return false;
    }

    /**
     * The spinner takes the event's colour.
     */
    protected void themeProgressBar(ProgressBar progressBar) {
        // setIndeterminateTintList needs API level 21 or later.
        progressBar.setIndeterminateTintList(ColorStateList.valueOf(getResources().getColor(R.color.event_theme_color)));
    }

    /**
     * The title is the "title" argument, when given.
     */
    protected void setTitle(Bundle args) {
        // getString gives null for a missing key, so only a present, non-null title replaces the
        // default.
        if (args != null && args.getString("title") != null) {
            setTitle(args.getString("title"));
        }
    }

    protected DBContext.DBContextType getDBContextType() {
        return DBContext.DBContextType.APP;
    }

    /**
     * Called when a page has loaded.
     */
    protected void actionOnSuccess() {
    }

    public WebView getWebView() {
        return webView;
    }
}
