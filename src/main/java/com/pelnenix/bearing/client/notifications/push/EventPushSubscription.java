package com.pelnenix.bearing.client.notifications.push;

import com.pelnenix.bearing.client.model.AppSetting;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.model.SyncObject;
import com.pelnenix.bearing.client.notifications.NotificationSyncHelper;
import com.pelnenix.util.StringUtility;

/**
 * The downloaded events' push subscriptions with the event center: each downloaded event is
 * subscribed once the device has subscribed at all.
 */
public class EventPushSubscription {

    public boolean hasEventSubscription(String eventOid) {
        Event event = SyncObject.findFirstByOid(Event.class, eventOid);
        // A downloaded event counts as subscribed once the device has an apid; the event center
        // itself is not asked.
        return event != null && event.isDownloaded() && !isFirstOpen();
    }

    public void subscribeAll() {
        NotificationSyncHelper.registerForEventNotifications();
    }

    public void unsubscribeAll() {
        // Only downloaded events are unsubscribed.
        for (Event event : Event.getDownloadedEvents()) {
            NotificationSyncHelper.unsubscribeFromNotifications(event.getOid());
        }
    }

    /**
     * True until the device has subscribed to any event.
     */
    public boolean isFirstOpen() {
        // An empty stored apid counts the same as none.
        return StringUtility.isNullOrEmpty(AppSetting.settingValueForName("apid"));
    }
}
