package com.pelnenix.bearing.client.socialsharing.handlers;

import android.content.Intent;

import com.pelnenix.bearing.analytics.AnalyticsEngine;
import com.pelnenix.bearing.client.model.CompassItem;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.model.EventSetting;
import com.pelnenix.bearing.client.model.User;
import com.pelnenix.bearing.net.httpclient.HttpClientResultCallback;
import com.pelnenix.util.analytics.TrackedActionType;
import com.pelnenix.util.analytics.TrackedParameterMap;
import com.pelnenix.util.analytics.TrackedParameterType;
import com.pelnenix.util.analytics.TrackedParameterValue;

import java.util.Map;

/**
 * Shares the user's content: in the app's feed, to other apps, and removes what they shared.
 */
public class SocialSharingHandler {

    /**
     * Sharing is off when the event turns it off (event setting "social_sharing_disabled") or the
     * user is blocked from the event.
     */
    public static boolean isSharingDisabledOrUserBlocked() {
        return "true".equals(EventSetting.settingValueForName("social_sharing_disabled"))
                || User.getInstance().isBlockedFromEvent(Event.getSelectedEventOid());
    }

    /**
     * The chooser of apps to share a link to; the parameters (TrackedParameterType names) go with
     * the share metric.
     */
    public Intent getAppChooserShareIntent(String title, String url, Map<String, String> activitiesInfo) {
        TrackedParameterMap parameters = new TrackedParameterMap();
        for (Map.Entry<String, String> info : activitiesInfo.entrySet()) {
            parameters.put(TrackedParameterType.valueOf(info.getKey()), info.getValue());
        }
        parameters.put(TrackedParameterType.ACTION, TrackedParameterValue.EVENT_SOCIAL_ACTION_SHARE);
        AnalyticsEngine.logAction(TrackedActionType.EVENT_SOCIAL_ACTION, parameters);
        Intent send = new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, url);
        return Intent.createChooser(send, title);
    }

    /**
     * Removes one of the user's items here and on the hub.
     */
    public void deleteItem(CompassItem item, HttpClientResultCallback callback) {
        item.delete();
        if ("note".equals(item.getItemType())) {
            new NotesSharingHubHandler().deleteItem(item, callback);
        }
    }
}
