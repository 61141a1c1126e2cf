/*
 * Base loader for the paged event lists: it fetches pages from the server or reads downloaded
 * events from the local database, and appends each page to a cached list. Paging state is nextUrl,
 * which starts as the first-page URL and takes the server's next link after each fetch. The other
 * part is lastLightWeightEvent, the last cached event, which subclasses use as the cursor for
 * their local queries. Callers start the loader and call loadNextPage while hasMore is true; a
 * content change or restart resets both back to the first page. Subclasses supply the page merge,
 * the local query and, if needed, which link to follow.
 */
package com.pelnenix.bearing.client.eventdirectory.event;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.support.v4.content.AsyncTaskLoader;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.account.AuthenticationHelper;
import com.pelnenix.bearing.client.eventdirectory.event.download.DownloadReceiver;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.model.LightWeightEvent;
import com.pelnenix.bearing.client.model.User;
import com.pelnenix.bearing.net.NetworkAvailabilityCheck;
import com.pelnenix.bearing.net.httpclient.CompassHttpClient;
import com.pelnenix.bearing.net.httpclient.CompassHttpResult;
import com.pelnenix.util.date.DateUtility;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The Loader is responsible to pull the results from the cache or go out to the web as necessary.
 */
abstract class EventsListAsyncTaskLoader extends AsyncTaskLoader<List<Object>> {

    /**
     * Value of the first-page URL's search parameter, or null without one. A non-empty term makes
     * the loader query the server whenever online and return an empty offline list.
     */
    protected String searchTerm;
    /**
     * Every page delivered so far, in display order; null means nothing has loaded since the last
     * reset.
     */
    List<Object> cachedData;
    /**
     * URL of the next server request; empty or null means no more pages, which is what hasMore
     * reports.
     */
    private String nextUrl;
    private Exception exception;
    private BroadcastReceiver broadcastReceiver;
    private LightWeightEvent lastLightWeightEvent;

    private final String firstPageUrl;

    EventsListAsyncTaskLoader(Context context, String firstPageUrl) {
        super(context);
        // The preview flag is added once here, so it is part of firstPageUrl and every reset
        // restarts with it.
        firstPageUrl = appendPreviewParam(firstPageUrl);
        this.firstPageUrl = firstPageUrl;
        this.nextUrl = firstPageUrl;
        if (!TextUtils.isEmpty(firstPageUrl)) {
            // Read from the final URL, so searchTerm matches what the server is asked for.
            searchTerm = Uri.parse(firstPageUrl).getQueryParameter("search");
        }
    }

    protected void registerContentObserver() {
        // The guard makes repeated onStartLoading calls register a single receiver.
        if (broadcastReceiver == null) {
            broadcastReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    // Download-complete broadcasts trigger a reload only in the attendee hub app.
                    if (ApplicationDelegate.isAttendeeHubApp()) {
                        EventsListAsyncTaskLoader.this.onContentChanged();
                    }
                }
            };
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction(DownloadReceiver.getCompleteAction("event"));

            LocalBroadcastManager.getInstance(ApplicationDelegate.getContext()).registerReceiver(broadcastReceiver, intentFilter);
        }
    }

    protected void unregisterContentObserver() {
        if (broadcastReceiver != null) {
            LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(broadcastReceiver);
            broadcastReceiver = null;
        }
    }

    @Override
    public List<Object> loadInBackground() {
        List<Object> result = null;

        if (shouldQueryServer()) {
            // The access token is appended per request and not stored, so it is also added to the
            // next links the server returns.
            CompassHttpResult response = CompassHttpClient.getInstance().synchronousGet(appendAccessToken(nextUrl));
            // A content change or restart during the fetch cancelled this load and reset paging to
            // the first page; the stale page is dropped so that it cannot move nextUrl on.
            if (isLoadInBackgroundCanceled()) {
                return null;
            }
            if (response != null && response.getError() == null) {
                if (response.getResult() != null) {
                    final JSONObject json = (JSONObject) response.getResult().getObject();
                    final JSONObject links = json.optJSONObject("links");
                    // An empty next URL means there are no more pages to load.
                    nextUrl = (links != null) ? getNextPageUrl(links) : "";
                    // A response without an events array delivers null, which deliverResult treats
                    // as no new rows.
                    final JSONArray events = json.optJSONArray("events");
                    if (events != null) {
                        // Whether another page follows decides whether the subclass caps its
                        // hidden-event query at this page's final event.
                        result = insertDownloadedEventAndAddSectionHeader(events, !TextUtils.isEmpty(nextUrl));
                    }
                }
            } else {
                // A null response leaves nextUrl as it was and delivers null, so the same page can
                // be requested again. A server error records its exception and clears nextUrl to
                // stop paging.
                exception = null;
                if (response != null && response.getError() != null) {
                    exception = response.getError().getException();
                    result = null;
                    nextUrl = null;
                }
            }

        } else {
            exception = null;
            // One local query returns every remaining downloaded event, and clearing nextUrl ends
            // paging after it.
            result = cachedEvents();
            nextUrl = null;
        }

        return result;
    }

    /**
     * Resets the cached result when the content changes while the Loader is started.
     */
    @Override
    public void onContentChanged() {
        // Resets only while started; when stopped, super records the change and onStartLoading
        // resets once it takes it.
        if (isStarted()) {
            resetCachedResult();
        }
        super.onContentChanged();
    }

    protected List<Object> cachedEvents() {
        if (!TextUtils.isEmpty(searchTerm)) {
            // The cached list is not filtered by the term here, so a search shows nothing from the
            // cache.
            return Collections.emptyList();
        }

        List<Object> result = new ArrayList<>();
        Calendar headerDate = null;

        // No boundary and no extra criteria: everything after the last cached event that the
        // subclass's base filter allows.
        List<Event> cachedEvents = getDownloadedEventsForPage(getLastEvent(), null, null);
        for (int i = 0; i < cachedEvents.size(); i++) {
            Event event = cachedEvents.get(i);
            final LightWeightEvent lwe = LightWeightEvent.fromEvent(event);
            headerDate = addEventToList(result, lwe, headerDate);
        }

        return result;
    }

    protected boolean shouldQueryServer() {
        if (NetworkAvailabilityCheck.isOnline()) {
            // Custom apps always use the server when online; other apps use it only for searches
            // and otherwise read downloaded events.
            if (ApplicationDelegate.isCustomApp()) {
                return true;
            }

            if (!TextUtils.isEmpty(searchTerm)) {
                return true;
            }
        }
        return false;
    }

    String appendPreviewParam(String urlString) {
        if (AuthenticationHelper.isAuthenticated() && !TextUtils.isEmpty(urlString)) {
            final Uri uri = Uri.parse(urlString);
            final Uri.Builder builder = uri.buildUpon();
            builder.appendQueryParameter("preview", "true");
            urlString = builder.toString();
        }
        return urlString;
    }

    String appendAccessToken(String urlString) {
        if (AuthenticationHelper.isAuthenticated() && !TextUtils.isEmpty(urlString)) {
            final Uri uri = Uri.parse(urlString);
            final Uri.Builder builder = uri.buildUpon();
            builder.appendQueryParameter("access_token", User.getInstance().getAccessToken());
            urlString = builder.toString();
        }
        return urlString;
    }

    protected String getNextPageUrl(JSONObject links) {
        // isNull is true for a missing or null next link, and the empty string returned makes
        // hasMore report the end of the list.
        if (links.isNull("next")) {
            return "";
        }
        return links.optString("next");
    }

    protected abstract List<Object> insertDownloadedEventAndAddSectionHeader(JSONArray eventsArray, boolean hasMorePages);

    /**
     * Handles a request to start the Loader.
     */
    @Override
    protected void onStartLoading() {
        super.onStartLoading();

        // Cached pages are shown at once through super, so they are not appended to themselves.
        if (cachedData != null) {
            super.deliverResult(cachedData);
        }

        registerContentObserver();

        // takeContentChanged also clears the pending flag; the reset sends the forced load back to
        // the first page.
        if (takeContentChanged() || cachedData == null) {
            resetCachedResult();
            forceLoad();
        }
    }

    protected void resetCachedResult() {
        cachedData = null;
        nextUrl = firstPageUrl;
        exception = null;
        lastLightWeightEvent = null;
    }

    @Override
    protected void onReset() {
        super.onReset();
        unregisterContentObserver();
    }

    @Override
    public void deliverResult(List<Object> data) {
        // Append each new page to the already cached pages.
        if (cachedData == null) {
            cachedData = data;
        } else if (data != null && data.size() > 0) {
            // Start date of the last cached event, compared with a leading month header on the new
            // page.
            Calendar lastDate = getLastEvent() != null ? getLastEvent().getStartDate() : null;
            if (data.get(0) instanceof Calendar) {
                // isSameMonthYear is false when there is no last event, so the header is then
                // kept.
                if (isSameMonthYear(lastDate, (Calendar) data.get(0)))  {
                    // drop a leading month header that matches the month of the last cached event
                    data.remove(0);
                }
            }
            // A new list is built, so the list delivered earlier is not modified.
            List<Object> combinedList = new ArrayList<>(cachedData);
            combinedList.addAll(data);
            cachedData = combinedList;
        }

        if (cachedData != null && cachedData.size() > 0) {
            // The last cached element becomes the cursor for the next page's local query, so it is
            // cast as an event.
            lastLightWeightEvent = (LightWeightEvent) cachedData.get(cachedData.size()-1);
        }

        super.deliverResult(cachedData);
    }

    public boolean hasMore() {
        return !TextUtils.isEmpty(nextUrl);
    }

    String getCurrentDate() {
        return DateUtility.formatDateToDeviceTimezone(Calendar.getInstance().getTime());
    }

    Calendar addEventToList(List<Object> result, LightWeightEvent event, Calendar headerDate) {
        // Adds only the event itself; its start date is returned for callers to carry as
        // headerDate.
        Calendar eventDate = event.getStartDate();
        result.add(event);
        return eventDate;
    }

    void loadNextPage() {
        // Uses the current nextUrl and lastLightWeightEvent, so it continues from where the last
        // delivery ended.
        forceLoad();
    }

    protected abstract List<Event> getDownloadedEventsForPage(LightWeightEvent lastEvent, LightWeightEvent boundaryEvent, String criteria, String... bindings);

    boolean isSameMonthYear(Calendar a, Calendar b) {
        // False when a is null; b must not be null.
        return a != null && (a.get(Calendar.YEAR) == b.get(Calendar.YEAR) && a.get(Calendar.MONTH) == b.get(Calendar.MONTH));
    }

    LightWeightEvent getLastEvent() {
        return lastLightWeightEvent;
    }

}
