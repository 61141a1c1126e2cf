/*
 * Lists related sessions as two-line rows: the session's name, its start and end time formatted in
 * the selected event's time zone, and the session's own URL, which RowsDataBinder opens when the
 * row is tapped.
 */
package com.pelnenix.bearing.client.eventguide.detail.adapter;

import com.pelnenix.bearing.client.global.adapter.RecyclerViewDataBindAdapter;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.model.SessionRow;
import com.pelnenix.util.date.DateUtility;

import java.util.List;

/**
 * Sessions shown in another session's detail: name and time; a tap opens the session.
 */
public class SessionRowDataBinder extends RowsDataBinder<SessionRow> {

    public SessionRowDataBinder(RecyclerViewDataBindAdapter adapter, List<SessionRow> sessions) {
        super(adapter, sessions);
    }

    @Override
    String getTitle(SessionRow session) {
        return session.getName();
    }

    @Override
    String getSubtitle(SessionRow session) {
        // Times are formatted in the selected event's time zone, so every row shows the same clock
        // as the event.
        return DateUtility.formatDisplayableStartAndEndDate(session.getStartDatetime(), session.getEndDatetime(), Event.getSelectedEventTimeZone(), true);
    }

    @Override
    String getUrl(SessionRow session) {
        // A session with a null URL gets a row that cannot be tapped.
        return session.getNxUrl();
    }
}
