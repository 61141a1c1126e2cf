/*
 * Decides whether a poll or survey banner shows for a session, and stores a dismissal in a boolean
 * preference scoped to the event. Builder sets fields directly on a single instance and returns
 * that instance from build. shouldDisplay checks for a dismissal first and then checks the time
 * window for the banner's type.
 */
package com.pelnenix.bearing.client.eventguide.detail.alertbanner;

import com.pelnenix.bearing.client.global.helper.PreferencesHelper;

import java.util.Date;

/**
 * The banner that calls the user to a session's live polls (type 0, while the session runs) or to
 * its surveys (type 1, once it has ended), until they dismiss it.
 */
public class SurveyPollAlertBanner implements AlertBannerActions {
    private String eventOid;
    private String sessionOid;
    private Date startDateTime;
    private Date endDateTime;
    private int type;

    /**
     * The key names both the type and the session, so dismissing the poll banner leaves the survey
     * banner for the same session alone: type 1, session "abc" gives "alertBannerDismissed_1_abc".
     */
    private String dismissedKey() {
        return "alertBannerDismissed_" + type + "_" + sessionOid;
    }

    @Override
    public boolean shouldDisplay() {
        if (PreferencesHelper.getBooleanPreferenceForEvent(eventOid, dismissedKey())) {
            return false;
        }
        Date now = new Date();
        if (type == 0) {
            // A null start or end leaves that side open; both bounds are inclusive, so a time
            // exactly equal to the start or the end still shows the banner.
            return (startDateTime == null || !now.before(startDateTime)) && (endDateTime == null || !now.after(endDateTime));
        }
        // Any type other than 0 takes this path: it needs an end time, and the current time must
        // be strictly after it.
        return endDateTime != null && now.after(endDateTime);
    }

    @Override
    public void dismiss() {
        PreferencesHelper.setBooleanPreferenceForEvent(eventOid, dismissedKey(), true);
    }

    public static class Builder {
        /**
         * build returns this same object each time, so setters called after build still change the
         * banner already handed out.
         */
        private final SurveyPollAlertBanner banner = new SurveyPollAlertBanner();

        public Builder eventOid(String eventOid) {
            banner.eventOid = eventOid;
            return this;
        }

        public Builder sessionOid(String sessionOid) {
            banner.sessionOid = sessionOid;
            return this;
        }

        public Builder startDateTime(Date startDateTime) {
            banner.startDateTime = startDateTime;
            return this;
        }

        public Builder endDateTime(Date endDateTime) {
            banner.endDateTime = endDateTime;
            return this;
        }

        public Builder type(int type) {
            banner.type = type;
            return this;
        }

        public AlertBannerActions build() {
            return banner;
        }
    }
}
