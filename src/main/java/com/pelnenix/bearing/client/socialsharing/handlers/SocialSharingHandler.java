package com.pelnenix.bearing.client.socialsharing.handlers;

import android.content.Intent;

import com.pelnenix.bearing.analytics.AnalyticsEngine;
import com.pelnenix.bearing.client.global.service.CompassUriBuilder;
import com.pelnenix.bearing.client.model.CompassItem;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.model.EventSetting;
import com.pelnenix.bearing.client.model.User;
import com.pelnenix.bearing.client.socialsharing.models.SharedItem;
import com.pelnenix.bearing.net.httpclient.HttpClientResultCallback;
import com.pelnenix.bearing.net.queue.CompassHubHandler;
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
        // Only the exact text "true" turns sharing off. Any other value, or no value, leaves it
        // on.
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
            // A key that is not a TrackedParameterType name throws here, before anything is logged
            // or the intent is built.
            parameters.put(TrackedParameterType.valueOf(info.getKey()), info.getValue());
        }
        parameters.put(TrackedParameterType.ACTION, TrackedParameterValue.EVENT_SOCIAL_ACTION_SHARE);
        // The share is counted when the chooser is built, whether or not the user then picks an
        // app.
        AnalyticsEngine.logAction(TrackedActionType.EVENT_SOCIAL_ACTION, parameters);
        Intent send = new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, url);
        return Intent.createChooser(send, title);
    }

    /**
     * Posts the item to the event's feed: kept here as the user's photo or share, then sent (a
     * photo with its picture) to the hub; the callback hears how it went. The tracking tag says
     * where the post was made.
     */
    public void share(SharedItem sharedItem, HttpClientResultCallback callback, String trackingTag) {
        // Any share type other than PHOTO is posted as a "share".
        boolean isPhoto = sharedItem.getShareType() == CompassItem.ShareType.PHOTO;
        CompassItem item = new CompassItem();
        item.put("item_type", isPhoto ? "photo" : "share");
        item.put("message", sharedItem.getMessage());
        item.put("entity_table_name", sharedItem.getEntityTableName());
        item.put("entity_record_oid", sharedItem.getEntityOid());
        if (isPhoto) {
            // A photo needs its image path set.
            item.put("attachment_path", sharedItem.getImagePath().getPath());
            item.setAttachmentStatus(CompassItem.AttachmentStatus.UPLOADING);
        }
        // Saved here before the metric and the hub request, so the item exists locally whatever
        // the hub answers.
        item.save();

        TrackedParameterMap parameters = new TrackedParameterMap();
        parameters.put(TrackedParameterType.ACTION, TrackedParameterValue.EVENT_SOCIAL_ACTION_SHARE);
        parameters.put(TrackedParameterType.ACTION_CONTEXT, trackingTag);
        parameters.put(TrackedParameterType.ENTITY_TABLE_NAME, sharedItem.getEntityTableName());
        parameters.put(TrackedParameterType.ENTITY_RECORD_OID, sharedItem.getEntityOid());
        // The network selection is optional. Without one, no NETWORK parameter is sent.
        if (sharedItem.getSocialNetworkSelection() != null) {
            parameters.put(TrackedParameterType.NETWORK, sharedItem.getSocialNetworkSelection().getNetworks());
        }
        AnalyticsEngine.logAction(TrackedActionType.EVENT_SOCIAL_ACTION, parameters);

        // Photos go through the photo handler, which also gets the tracking tag. Everything else
        // is created at the shares URL.
        if (isPhoto) {
            new PhotoSharingHubHandler().add(item, callback, trackingTag);
        } else {
            new CompassHubHandler().doCreate(new CompassUriBuilder(CompassUriBuilder.UrlType.V3_SHARES_URL).toString(), item, callback);
        }
    }

    /**
     * Removes one of the user's items here and on the hub.
     */
    public void deleteItem(CompassItem item, HttpClientResultCallback callback) {
        // The item is removed here first. Only notes are then removed on the hub, and only they
        // pass the callback on.
        item.delete();
        if ("note".equals(item.getItemType())) {
            new NotesSharingHubHandler().deleteItem(item, callback);
        }
    }
}
