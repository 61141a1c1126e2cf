/*
 * Shows past events: builds the first-page URL that its loader pages backwards from, and picks the
 * analytics context and the loader id for this list.
 */
package com.pelnenix.bearing.client.eventdirectory.event;

import android.net.Uri;
import android.support.v4.content.Loader;
import android.text.TextUtils;

import com.pelnenix.bearing.R;
import com.pelnenix.util.analytics.TrackedParameterContext;

import java.util.List;

/**
 * Displays the list of past events, optionally filtered by a search query.
 */
public class PastEventsListFragment extends BaseEventListFragment {
    
    protected String getFirstPageUrl() {
        final Uri.Builder builder = getBaseEventDirectoryUrl();
        if (!TextUtils.isEmpty(getQuery())) {
            // Include the hidden events in the search results
            builder.appendQueryParameter("hidden", "true");
            // The loader reads this parameter back as its search term, which makes it query the
            // server and filter hidden events by name.
            builder.appendQueryParameter("search", getQuery());
        }
        builder.appendQueryParameter("window", "past");
        return builder.toString();
    }

    @Override
    protected Loader<List<Object>> createLoader() {
        return new PastEventsListAsyncTaskLoader(getContext(), getFirstPageUrl());
    }

    @Override
    public TrackedParameterContext getMetricContext() {
        // Searches are tracked under the search context, whichever list is showing.
        if (!TextUtils.isEmpty(getQuery())) {
            return TrackedParameterContext.EVENT_DIRECTORY_CONTEXT_SEARCH;
        } else {
            return TrackedParameterContext.EVENT_DIRECTORY_CONTEXT_PAST;
        }
    }

    @Override
    protected int getLoaderId() {
        return R.id.cc_ed_past_loader;
    }
}
