/*
 * Shows current and upcoming events: builds the first-page URL that its loader pages from, and
 * picks the analytics context and the loader id for this list.
 */
package com.pelnenix.bearing.client.eventdirectory.event;

import android.net.Uri;
import android.support.v4.content.Loader;
import android.text.TextUtils;

import com.pelnenix.bearing.R;
import com.pelnenix.util.analytics.TrackedParameterContext;

import java.util.List;

/**
 * Displays the list of current and upcoming events, optionally filtered by a search query.
 */
public class CurrentAndFutureEventsListFragment extends BaseEventListFragment {

    protected String getFirstPageUrl() {
        final Uri.Builder builder = getBaseEventDirectoryUrl();
        // A non-empty query adds the search parameter and also sends hidden=true. The loader reads
        // the search parameter back as its search term, which makes it query the server.
        if (!TextUtils.isEmpty(getQuery())) {
            builder.appendQueryParameter("hidden", "true");
            builder.appendQueryParameter("search", getQuery());
        }
        builder.appendQueryParameter("window", "current");
        return builder.toString();
    }

    @Override
    protected Loader<List<Object>> createLoader() {
        return new CurrentAndFutureEventsListAsyncTaskLoader(getContext(), getFirstPageUrl());
    }

    @Override
    public TrackedParameterContext getMetricContext() {
        // Searches are tracked under the search context, whichever list is showing.
        if (!TextUtils.isEmpty(getQuery())) {
            return TrackedParameterContext.EVENT_DIRECTORY_CONTEXT_SEARCH;
        } else {
            return TrackedParameterContext.EVENT_DIRECTORY_CONTEXT_CURRENT_AND_FUTURE;
        }
    }

    @Override
    protected int getLoaderId() {
        return R.id.cc_ed_current_and_future_loader;
    }
}
