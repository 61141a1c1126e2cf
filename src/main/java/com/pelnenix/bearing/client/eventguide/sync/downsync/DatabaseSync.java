/*
 * Fetches two server lists for the selected event, the new or updated rows and the deleted rows
 * since a start date. It then stores the rows, removes the deleted items locally, saves the server
 * timestamp and notifies observers of the event's content URI. When a callback is given, the
 * outcome goes to it on the main thread, with the fetch error if either list failed.
 */
package com.pelnenix.bearing.client.eventguide.sync.downsync;

import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.cvent.oss.android.util.ThreadUtil;
import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.global.service.CompassUriBuilder;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.model.EventNotification;
import com.pelnenix.bearing.client.model.EventSetting;
import com.pelnenix.bearing.client.model.sync.DeletedItem;
import com.pelnenix.bearing.client.notifications.push.PushNotificationRecoveryManager;
import com.pelnenix.bearing.client.util.db.AppContentProvider;
import com.pelnenix.bearing.client.util.db.StorageManager;
import com.pelnenix.bearing.net.httpclient.HttpClientResultCallback;
import com.pelnenix.util.date.DateUtility;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.Date;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * The incremental sync of the selected event: applies the rows added, changed and deleted on the
 * server since the last sync (or since the event was downloaded), then keeps the server's time of
 * this sync.
 */
public class DatabaseSync extends ContentSync {
    public static final String LAST_SYNC_SETTING = "lastIncrementalSync";

    /**
     * The callback may be null, in which case report does nothing.
     */
    private final HttpClientResultCallback callback;

    public DatabaseSync(HttpClientResultCallback callback, AtomicBoolean interrupt) {
        super(interrupt);
        this.callback = callback;
    }

    @Override
    protected void syncEvent(Event event) throws InterruptedException {
        String last = EventSetting.settingValueForName(LAST_SYNC_SETTING);
        // Example: with no lastIncrementalSync but a lastBigSync value, the lastBigSync text is
        // parsed. If the chosen text yields no date, since becomes new Date(0), which asks for
        // everything.
        Date since = DateUtility.stringToDate(last != null ? last : EventSetting.settingValueForName(BIG_SYNC_SETTING));
        since = since != null ? since : new Date(0);
        JSONObject updated = fetch(new CompassUriBuilder(CompassUriBuilder.UrlType.V3_SYNC_NEW_UPDATED, event.getOid(), since).appendAccessToken().toString());
        checkInterrupt();
        // The deletions are only requested when the updates arrived, so a failed first fetch isn't
        // followed by a second request. error keeps the failure that report passes on.
        JSONObject deleted = updated != null ? fetch(new CompassUriBuilder(CompassUriBuilder.UrlType.V3_SYNC_DELETED, event.getOid(), since).appendAccessToken().toString()) : null;
        checkInterrupt();
        // Nothing is stored and the timestamp isn't advanced unless both lists arrived, so the
        // next run asks again from the same date.
        if (updated == null || deleted == null) {
            report(false);
            return;
        }
        JSONObject tables = updated.optJSONObject("tables");
        if (tables != null) {
            StorageManager.getInstance().storeEventContent(event.getOid(), tables);
            // A new notification whose push never came means pushes no longer reach the device.
            if (hasRows(tables, "notifications")) {
                new PushNotificationRecoveryManager().checkForMissingPushNotifications(EventNotification.newest());
            }
            if (hasRows(tables, "surveys")) {
                LocalBroadcastManager.getInstance(ApplicationDelegate.getContext()).sendBroadcast(new Intent("com.pelnenix.eventSurveyUpdated"));
            }
        }
        // Each deletion is copied into a DeletedItem through its "deleted" mapping, where each
        // pair maps a JSON key (first) to the item's field (second), before the item removes its
        // local row.
        JSONArray deletions = deleted.optJSONArray("deleted");
        for (int i = 0; deletions != null && i < deletions.length(); i++) {
            JSONObject deletion = deletions.optJSONObject(i);
            DeletedItem item = new DeletedItem();
            for (String[] mapping : item.getMappingFrom("deleted")) {
                item.put(mapping[1], deletion.optString(mapping[0]));
            }
            item.appendExtraDeserializedValues(deletion, "deleted");
            item.deleteLocalItem();
        }
        // The timestamp is saved only after the rows and deletions are applied, and it is the
        // server's value from the updates response, not the device clock.
        EventSetting.saveSettingValueForName(updated.optString("timestamp"), LAST_SYNC_SETTING);
        ApplicationDelegate.getContext().getContentResolver().notifyChange(AppContentProvider.getEventUri(event), null);
        report(true);
    }

    /**
     * Returns false for a missing table or an empty array.
     */
    private static boolean hasRows(JSONObject tables, String table) {
        JSONArray rows = tables.optJSONArray(table);
        return rows != null && rows.length() > 0;
    }

    /**
     * The result is posted to the main thread because syncEvent runs on the sync thread. Success
     * is reported as status 200 with no body.
     */
    private void report(final boolean success) {
        if (callback == null) {
            return;
        }
        ThreadUtil.runOnMainThread(new Runnable() {
            @Override
            @SuppressWarnings("unchecked")
            public void run() {
                if (success) {
                    callback.didFinishRequest(200, null, null);
                } else {
                    callback.didFinishWithError(error);
                }
            }
        });
    }
}
