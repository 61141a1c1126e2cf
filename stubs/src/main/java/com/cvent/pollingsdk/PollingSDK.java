// Stand-in for the survey polling SDK, which can't be had. It holds the options it was started
// with and the state of each survey of their group, reported to the options' callback.
package com.cvent.pollingsdk;

import com.cvent.pollingsdk.init.SurveyStateUpdate;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

public class PollingSDK {
    private static StartOptions startOptions;
    private static final Map<Long, SurveyStateUpdate.SurveyStateEnum> surveyStates = new LinkedHashMap<>();

    public static synchronized boolean initialized() {
        return startOptions != null;
    }

    public static synchronized void start(StartOptions options) {
        startOptions = options;
        surveyStates.clear();
        for (Long surveyId : options.getSurveyGroup().getSurveyIds()) {
            surveyStates.put(surveyId, SurveyStateUpdate.SurveyStateEnum.OPEN);
            options.getSurveyStateUpdateCallback().updateSurveyState(surveyId, SurveyStateUpdate.SurveyStateEnum.OPEN);
        }
    }

    public static synchronized void stop() {
        startOptions = null;
        surveyStates.clear();
    }

    public static synchronized Map<Long, SurveyStateUpdate.SurveyStateEnum> getSurveyStates() {
        return Collections.unmodifiableMap(new LinkedHashMap<>(surveyStates));
    }

    public static synchronized StartOptions getStartOptions() {
        return startOptions;
    }
}
