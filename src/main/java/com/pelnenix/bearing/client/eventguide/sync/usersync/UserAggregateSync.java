/*
 * Downloads the signed-in user's own aggregate for an event, stores its tables into that event's
 * database, and then records the server's timestamp as the event's last user sync. It supplies
 * ContentSync's syncEvent step, and an interrupt is checked between the network fetch and any
 * write.
 */
package com.pelnenix.bearing.client.eventguide.sync.usersync;

import com.pelnenix.bearing.client.account.AuthenticationHelper;
import com.pelnenix.bearing.client.eventguide.sync.downsync.ContentSync;
import com.pelnenix.bearing.client.global.service.CompassUriBuilder;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.model.EventSetting;
import com.pelnenix.bearing.client.util.db.StorageManager;

import org.json.JSONObject;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Brings the signed-in user's own content of the selected event (schedule, bookmarks, notes...)
 * from the server into the event's database.
 */
public class UserAggregateSync extends ContentSync {
    /**
     * Name of the EventSetting that holds the timestamp of the last stored aggregate.
     */
    public static final String LAST_SYNC_SETTING = "lastUserAggregateSync";

    public UserAggregateSync(AtomicBoolean interrupt) {
        super(interrupt);
    }

    @Override
    protected void syncEvent(Event event) throws InterruptedException {
        // A signed-out user has no token for the request, so nothing is fetched and the saved
        // timestamp stays as it was.
        if (!AuthenticationHelper.isAuthenticated()) {
            return;
        }
        JSONObject aggregate = fetch(new CompassUriBuilder(CompassUriBuilder.UrlType.V3_SYNC_USER_AGGREGATE).appendAccessToken().toString());
        checkInterrupt();
        // A failed or empty fetch stores nothing.
        if (aggregate == null) {
            return;
        }
        StorageManager.getInstance().storeEventContent(event.getOid(), aggregate.optJSONObject("tables"));
        // Saved after the tables, so the timestamp only advances once the content has been handed
        // to storage.
        EventSetting.saveSettingValueForName(aggregate.optString("timestamp"), LAST_SYNC_SETTING);
    }
}
