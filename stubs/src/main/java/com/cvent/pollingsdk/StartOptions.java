// Stand-in for the survey polling SDK's start options: the app overrides the getters.
package com.cvent.pollingsdk;

import android.content.Context;

import com.cvent.pollingsdk.init.SurveyGroup;
import com.cvent.pollingsdk.init.SurveyStateUpdate;
import com.cvent.pollingsdk.init.UserProfile;

import java.net.URL;

public abstract class StartOptions {
    private boolean scheduleSync = true;

    public void setScheduleSync(boolean scheduleSync) {
        this.scheduleSync = scheduleSync;
    }

    public abstract Context getContext();

    public abstract URL getBasePath();

    public abstract String getRat();

    public abstract UserProfile getUserProfile();

    public abstract SurveyGroup getSurveyGroup();

    public abstract SurveyStateUpdate getSurveyStateUpdateCallback();
}
