// Stand-in for the survey polling SDK: told of each survey's state.
package com.cvent.pollingsdk.init;

public interface SurveyStateUpdate {
    enum SurveyStateEnum {
        OPEN,
        CLOSED
    }

    void updateSurveyState(Long surveyId, SurveyStateEnum state);
}
