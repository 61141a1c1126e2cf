/*
 * Lists a session's surveys as two-line rows titled by the survey's name, with the session's name
 * underneath; every row links to the survey's own detail page.
 */
package com.pelnenix.bearing.client.eventguide.detail.adapter;

import com.pelnenix.bearing.client.global.adapter.RecyclerViewDataBindAdapter;
import com.pelnenix.bearing.client.model.Session;
import com.pelnenix.bearing.client.model.Survey;

import java.util.List;

/**
 * A session's polls or surveys; a tap opens the survey.
 */
public class SurveyPollDataBinder extends RowsDataBinder<Survey> {
    /**
     * Every row shows this one session's name as its subtitle.
     */
    private final Session session;

    public SurveyPollDataBinder(RecyclerViewDataBindAdapter adapter, List<Survey> surveys, Session session) {
        super(adapter, surveys);
        this.session = session;
    }

    @Override
    String getTitle(Survey survey) {
        return survey.getName();
    }

    @Override
    String getSubtitle(Survey survey) {
        return session.getName();
    }

    @Override
    String getUrl(Survey survey) {
        return "nx://detail?tableName=surveys&oid=" + survey.getOid();
    }
}
