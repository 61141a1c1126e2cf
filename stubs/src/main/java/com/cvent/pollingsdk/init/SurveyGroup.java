// Stand-in for the survey polling SDK: the surveys a session polls.
package com.cvent.pollingsdk.init;

import java.util.List;

public interface SurveyGroup {
    List<Long> getSurveyIds();
}
