package com.pelnenix.bearing.client.navigation;

import android.net.Uri;

import com.pelnenix.bearing.client.ApplicationSettings;
import com.pelnenix.bearing.client.model.Event;

/**
 * Rewrites of nx:// URLs before they are opened.
 */
public class NavigatorUrl {

    /**
     * The URL without the query parameter.
     */
    public static String strip(String url, String parameter) {
        if (url == null) {
            return null;
        }
        Uri uri = Uri.parse(url);
        // Opaque URIs such as mailto: have no query to parse, and a URL without the parameter
        // comes back as given, not rebuilt.
        if (uri.isOpaque() || uri.getQueryParameter(parameter) == null) {
            return url;
        }
        Uri.Builder builder = uri.buildUpon().clearQuery();
        for (String name : uri.getQueryParameterNames()) {
            if (!name.equals(parameter)) {
                for (String value : uri.getQueryParameters(name)) {
                    builder.appendQueryParameter(name, value);
                }
            }
        }
        return builder.build().toString();
    }

    /**
     * The schedule opens as the activities screen only for an event with the updated schedule
     * format; otherwise an nx://activities URL opens the schedule as a multilevel list, by topic
     * when it names a tag and by day when it does not.
     */
    public static String interceptScheduleRelatedUrl(String url, Event event) {
        // Both the app-wide setting and the event's own feature must be on.
        boolean updatedFormat = event != null && ApplicationSettings.isFeatureEnabled("updated_schedule_format")
                && event.featureEnabled(Event.Feature.UPDATED_SCHEDULE_FORMAT);
        if (updatedFormat || url == null || !url.startsWith("nx://activities")) {
            return url;
        }
        Uri uri = Uri.parse(url);
        Uri.Builder builder = Uri.parse("nx://multilevelList/").buildUpon();
        boolean byTopic = uri.getQueryParameter("tag_oid") != null;
        builder.appendQueryParameter("listName", byTopic ? "ScheduleByTopic" : "ScheduleByDay");
        builder.appendQueryParameter("listLevel", byTopic ? "2" : "1");
        // Only the first value of a repeated parameter is carried over.
        for (String name : uri.getQueryParameterNames()) {
            builder.appendQueryParameter(name, uri.getQueryParameter(name));
        }
        return builder.build().toString();
    }
}
