/*
 * Builds each page of the past-event list, which runs backwards in time. It follows the server's
 * prev link as its next page and walks each page array from its last element to its first. Locally
 * downloaded hidden events from the same span are merged in. The merge queries hidden events
 * between the last event already shown and the page's element at index 0, newest first, and
 * inserts each one before the first page event it sorts after. Every local query keeps only
 * downloaded events that have already ended.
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
class PastEventsListAsyncTaskLoader extends EventsListAsyncTaskLoader {

    PastEventsListAsyncTaskLoader(Context context, String firstPageUrl) {
        super(context, firstPageUrl);
    }
    @Override
    protected String getNextPageUrl(JSONObject links) {
        // The prev link is followed because each further page of this list holds older events; a
        // null or missing link ends paging.
        if (links.isNull("prev")) {
            return "";
        }
        return links.optString("prev");
    }

    @Override
    protected List<Object> insertDownloadedEventAndAddSectionHeader(JSONArray eventsArray, boolean isThereNextPage) {
        List<Object> result = new ArrayList<>();
        Calendar headerDate = null;

        if (eventsArray != null) {
            final int arraySize = eventsArray.length();
            // Walks from the end so the page is listed in the same direction as the descending
            // local query.
            int currentArrayIndex = arraySize-1;

            LightWeightEvent boundaryEvent = null;
            if ((eventsArray.length() > 0)) {
                // Index 0 is the last element of the walk, so it caps the hidden-event query for
                // this page.
                boundaryEvent = LightWeightEvent.fromJSON(eventsArray.optJSONObject(0));
            }
            if (!isThereNextPage) {
                // on the last page there is no boundary: all remaining hidden events belong to this page
                boundaryEvent = null;
            }

            List<Event> hiddenEvents;
            if (TextUtils.isEmpty(searchTerm)) {
                hiddenEvents = getDownloadedHiddenEventsForPage(getLastEvent(), boundaryEvent);
            } else {
                hiddenEvents = getDownloadedHiddenEventsThatMatchSearchTermForPage(getLastEvent(), boundaryEvent, searchTerm);
            }

            final Set<Object> alreadyAddedOids = new HashSet<>();

            // Example: page array [e1, e2, e3] is walked as e3, e2, e1; with hidden [h1] sorting
            // between e3 and e2, the result is e3, h1, e2, e1.
            for (; currentArrayIndex >= 0; currentArrayIndex--) {
                JSONObject json = eventsArray.optJSONObject(currentArrayIndex);
                LightWeightEvent currentLightWeightEvent = LightWeightEvent.fromJSON(json);

                alreadyAddedOids.add(currentLightWeightEvent.getOid());

                // Hidden events come back newest first, so only the head of the list needs
                // checking against each page event.
                while (hiddenEvents.size() > 0) {
                    LightWeightEvent candidateEvent = LightWeightEvent.fromEvent(hiddenEvents.get(0));
                    if (candidateEvent.compareTimeOrderOfLightWeightEvent(currentLightWeightEvent) == 1) {
                        // only a hidden event strictly greater than (younger) than the currentLightWeightEvent need be added first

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
            for (int i = 0; i < hiddenEvents.size(); i++) {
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
        // Base filter: downloaded events whose end date is before now, the complement of the
        // current list's end_date >= now.
        String extraCriteria = String.format("%s = '1' AND %s < '%s'", "is_downloaded", "end_date", getCurrentDate());

        if (boundaryEvent != null) {
            // Inclusive bound at the page's boundary event: a row with the same start and an end
            // at or after its end stays on this page.
            String boundaryCriteria = String.format("%s > '%s' OR (%s == '%s' AND %s >= '%s')", "start_date", boundaryEvent.getStartDateAsString(), "start_date", boundaryEvent.getStartDateAsString(), "end_date", boundaryEvent.getEndDateAsString());
            extraCriteria += " AND (" + boundaryCriteria + ")";
        }
        if (lastEvent != null) {
            // Exclusive cursor below the previous page's last event: a row passes if it starts
            // earlier, or has the same start and ends earlier, so the cursor event is not
            // repeated.
            String eventCriteria = String.format("%s < '%s' OR ( %s == '%s' AND %s < '%s')", "start_date", lastEvent.getStartDateAsString(), "start_date", lastEvent.getStartDateAsString(), "end_date", lastEvent.getEndDateAsString());
            extraCriteria += " AND (" + eventCriteria + ")";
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

        // Descending by start and then end date, the order that the merge walks in.
        return Event.findByCriteria(Event.class, criteria, criteriaValues, String.format("%s DESC, %s DESC", "start_date", "end_date"));
    }

}
