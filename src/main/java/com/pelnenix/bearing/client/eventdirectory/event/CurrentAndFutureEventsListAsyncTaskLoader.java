/*
 * Builds each page of the current and upcoming event list by merging the events from a server page
 * with locally downloaded hidden events that fall in the same time span. It also supplies the
 * local query that the base loader uses for its offline list. For each fetched page the base
 * loader calls the merge and says whether another page follows. The merge then queries hidden rows
 * between the last event already shown and this page's final event, and interleaves them in time
 * order. Every local query keeps only downloaded events whose end date is not yet past.
 */
package com.pelnenix.bearing.client.eventdirectory.event;

import android.content.Context;
import android.text.TextUtils;

import com.pelnenix.bearing.client.account.AuthenticationHelper;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.model.LightWeightEvent;
import com.pelnenix.bearing.client.util.db.DatabaseQueryHelper;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The Loader is responsible to pull the results from the cache or go out to the web as necessary.
 */
class CurrentAndFutureEventsListAsyncTaskLoader extends EventsListAsyncTaskLoader {

    CurrentAndFutureEventsListAsyncTaskLoader(Context context, String firstPageUrl) {
        super(context, firstPageUrl);
    }
    @Override
    protected List<Object> insertDownloadedEventAndAddSectionHeader(JSONArray eventsArray, boolean isThereNextPage) {

        List<Object> result = new ArrayList<>();
        Calendar headerDate = null;

        if (eventsArray != null) {
            final int arraySize = eventsArray.length();
            int currentArrayIndex = 0;

            LightWeightEvent boundaryEvent = null;
            if ((eventsArray.length() > 0)) {
                // The page's final element caps the hidden-event query, so hidden events later
                // than it wait for the page that covers them.
                boundaryEvent = LightWeightEvent.fromJSON(eventsArray.optJSONObject(arraySize-1));
            }
            if (!isThereNextPage) {
                // on the last page there is no boundary: all remaining hidden events belong to this page
                boundaryEvent = null;
            }

            List<Event> hiddenEvents;
            // Without a search term every hidden event in range is merged; with one, only hidden
            // events whose name matches the term.
            if (TextUtils.isEmpty(searchTerm)) {
                hiddenEvents = getDownloadedHiddenEventsForPage(getLastEvent(), boundaryEvent);
            } else {
                hiddenEvents = getDownloadedHiddenEventsThatMatchSearchTermForPage(getLastEvent(), boundaryEvent, searchTerm);
            }

            // Holds only the oids of page events seen so far, which is what the duplicate checks
            // below compare against.
            final Set<Object> alreadyAddedOids = new HashSet<>();

            for (; currentArrayIndex < arraySize; currentArrayIndex++) {
                JSONObject json = eventsArray.optJSONObject(currentArrayIndex);
                LightWeightEvent currentLightWeightEvent = LightWeightEvent.fromJSON(json);

                alreadyAddedOids.add(currentLightWeightEvent.getOid());

                // Hidden events come back ordered by start and then end date, so only the head of
                // the list needs checking. For example, page [e1, e2, e3] with hidden [h1], where
                // h1 sorts between e1 and e2, yields e1, h1, e2, e3.
                while(hiddenEvents.size() > 0) {
                    LightWeightEvent candidateEvent = LightWeightEvent.fromEvent(hiddenEvents.get(0));
                    if (candidateEvent.compareTimeOrderOfLightWeightEvent(currentLightWeightEvent) == -1) {
                        // only a hidden event strictly less than (older) than the currentLightWeightEvent need be added first

                        if (!alreadyAddedOids.contains(candidateEvent.getOid())) {
                            // the event may also have come down on the eventsArray page, so only add it if it hasn't already been added
                            headerDate = addEventToList(result, candidateEvent, headerDate);
                        }

                        hiddenEvents.remove(0); // since we've expended it, remove it... it has exhausted its work here

                    } else {
                        break;
                    }
                }

                headerDate = addEventToList(result, currentLightWeightEvent, headerDate);
            }

            // tack on everything that exhausted the rest of the hiddenEvents eventSet -- if there's any
            for(int i = 0; i < hiddenEvents.size(); i++) {
                // Whatever the loop left over is appended in query order after the page's events,
                // skipping oids that the page already supplied.
                Event hiddenEvent = hiddenEvents.get(i);
                if (!alreadyAddedOids.contains(hiddenEvent.getOid())) {
                    headerDate = addEventToList(result, LightWeightEvent.fromEvent(hiddenEvent), headerDate);
                }
            }
        }

        return result;
    }

    List<Event> getDownloadedHiddenEventsForPage(LightWeightEvent lastEvent, LightWeightEvent boundaryEvent) {
        // Hidden rows only; getDownloadedEventsForPage wraps this clause in its base criteria.
        return getDownloadedEventsForPage(lastEvent, boundaryEvent, String.format("%s = '1'", "is_hidden"));
    }

    List<Event> getDownloadedHiddenEventsThatMatchSearchTermForPage(LightWeightEvent lastEvent, LightWeightEvent boundaryEvent, String searchTerm) {
            // The LIKE fragment and its value both come from DatabaseQueryHelper, so the term is
            // passed as a binding and not written into the SQL string.
            String whereClause = String.format("%s = '1' AND %s%s", "is_hidden", "name", DatabaseQueryHelper.getBoundedLikeStatement());
            String whereArgs = DatabaseQueryHelper.getBoundedLikeValue(searchTerm);
            return getDownloadedEventsForPage(lastEvent, boundaryEvent, whereClause, whereArgs);
    }

    @Override
    protected List<Event> getDownloadedEventsForPage(LightWeightEvent lastEvent, LightWeightEvent boundaryEvent, String criteria, String... criteriaValues) {
        // Base filter: downloaded events whose end date is now or later, compared as strings from
        // getCurrentDate, so an event still running counts as current.
        String extraCriteria = String.format("%s = '1' AND %s >= '%s'", "is_downloaded", "end_date", getCurrentDate());

        if (lastEvent != null) {
            // Exclusive cursor after the previous page's last event: a row passes if it starts
            // later, or has the same start and ends later, so the cursor event itself is not
            // repeated.
            String eventCriteria = String.format("%s > '%s' OR (%s == '%s' AND %s > '%s')", "start_date", lastEvent.getStartDateAsString(), "start_date", lastEvent.getStartDateAsString(), "end_date", lastEvent.getEndDateAsString());
            extraCriteria += " AND (" + eventCriteria + ")";
        }

        if (boundaryEvent != null) {
            // Inclusive cap at the page's final event: a row with the same start and an end up to
            // and including its end still belongs to this page.
            String boundaryCriteria = String.format("%s < '%s' OR (%s == '%s' AND %s <= '%s')", "start_date", boundaryEvent.getStartDateAsString(), "start_date", boundaryEvent.getStartDateAsString(), "end_date", boundaryEvent.getEndDateAsString());
            extraCriteria += " AND (" + boundaryCriteria + ")";
        }

        // Signed-out users see only published events.
        if (!AuthenticationHelper.isAuthenticated()) {
            String statement = " AND ( %s = '1')";
            extraCriteria += String.format(statement,
                    "published");
        }

        if (!TextUtils.isEmpty(criteria)) {
            criteria = extraCriteria + " AND (" + criteria + ")";
        } else {
            criteria = extraCriteria;
        }

        // Ascending by start and then end date, the order that the merge in
        // insertDownloadedEventAndAddSectionHeader relies on.
        return Event.findByCriteria(Event.class, criteria, criteriaValues, String.format("%s ASC, %s ASC", "start_date", "end_date"));
    }

}
