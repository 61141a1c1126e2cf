/*
 * Fetches one JSON object from the database url, writes its tables into the event's database and
 * records its timestamp as the big sync setting. It also stores the response's game section when
 * the game feature is on. run wraps this so every outcome goes to the callback: completion when
 * syncDatabase returns, and failure with the exception otherwise.
 */
package com.pelnenix.bearing.client.eventdirectory.event.download;

import android.accounts.NetworkErrorException;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteFullException;

import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.ApplicationSettings;
import com.pelnenix.bearing.client.eventguide.sync.downsync.ContentSync;
import com.pelnenix.bearing.client.global.service.HubError;
import com.pelnenix.bearing.client.model.EventSetting;
import com.pelnenix.bearing.client.util.db.StorageManager;
import com.pelnenix.bearing.net.httpclient.CompassHttpClient;
import com.pelnenix.bearing.net.httpclient.CompassHttpResult;
import com.pelnenix.bearing.game.content.GameContentProvider;
import com.pelnenix.exception.DownloadException;
import com.pelnenix.util.CCLogger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * Downloads an event's whole database ({timestamp, tables}) and stores it in the event's database,
 * keeping the server's time of the download as the event's last big sync.
 */
public class EventBigsyncTask implements Runnable {
    private static final String TAG = EventBigsyncTask.class.getSimpleName();

    private final String eventOid;
    private final String databaseUrl;
    private final EventDownloadCallback callback;
    private final boolean isUserInitiated;

    public EventBigsyncTask(String eventOid, String databaseUrl, EventDownloadCallback callback, boolean isUserInitiated) {
        this.eventOid = eventOid;
        this.databaseUrl = databaseUrl;
        this.callback = callback;
        this.isUserInitiated = isUserInitiated;
    }

    @Override
    public void run() {
        try {
            syncDatabase();
            callback.onDownloadCompleted(4, 0, eventOid, new ArrayList<String>(), isUserInitiated);
        } catch (Exception e) {
            // Any exception from fetching or storing, including the DownloadException for a full
            // database, lands here instead of escaping the runnable.
            callback.onDownloadFailed(4, 0, eventOid, e, isUserInitiated);
        }
    }

    void syncDatabase() throws Exception {
        // The cast holds because fetchJSON only returns a JSONObject and throws otherwise.
        JSONObject database = (JSONObject) fetchJSON(databaseUrl);
        try {
            // A response without a tables object stores an empty one.
            StorageManager.getInstance().storeEventContent(eventOid, database.optJSONObject("tables") != null ? database.getJSONObject("tables") : new JSONObject());
            EventSetting bigSync = new EventSetting();
            bigSync.setOid(ContentSync.BIG_SYNC_SETTING);
            bigSync.put("name", ContentSync.BIG_SYNC_SETTING);
            // A missing timestamp is stored as an empty value rather than failing the download.
            bigSync.put("value", database.optString("timestamp"));
            SQLiteDatabase eventDatabase = StorageManager.getInstance().getEventDatabase(eventOid);
            bigSync.replaceInto(eventDatabase);
            // The game is stored after the tables and the setting, so a failure there reaches run
            // as a failed download even though the event content is already written.
            storeGame(eventOid, database.optJSONObject("game"));
        } catch (SQLiteFullException e) {
            // A full database becomes a DownloadException naming the event; other errors pass
            // through unchanged.
            throw new DownloadException("no room to store event " + eventOid, e);
        }
    }

    /**
     * Stores the event's game (game_info, categories, achievements, rule_actions: rows whose keys
     * are columns) over what the game database held for the event; a build without the game keeps
     * none.
     */
    static void storeGame(String eventOid, JSONObject game) throws JSONException {
        if (game == null || !ApplicationSettings.isFeatureEnabled("game")) {
            return;
        }
        ContentResolver resolver = ApplicationDelegate.getContext().getContentResolver();
        for (String table : new String[]{"game_info", "categories", "achievements", "rule_actions"}) {
            Object data = game.opt(table);
            // A table given as one object is wrapped as a one-row array; a missing table or any
            // other value yields null and is skipped, leaving that table's earlier rows in place.
            JSONArray rows = data instanceof JSONObject ? new JSONArray().put(data) : data instanceof JSONArray ? (JSONArray) data : null;
            if (rows == null) {
                continue;
            }
            // The event's old rows are deleted before the insert, so a new download replaces them
            // instead of adding duplicates.
            resolver.delete(GameContentProvider.getUri(table), "event_oid = ?", new String[]{eventOid});
            ContentValues[] values = new ContentValues[rows.length()];
            for (int i = 0; i < rows.length(); i++) {
                JSONObject row = rows.getJSONObject(i);
                values[i] = new ContentValues();
                // event_oid is put first, so a row carrying its own event_oid key overwrites it.
                values[i].put("event_oid", eventOid);
                for (Iterator<String> columns = row.keys(); columns.hasNext(); ) {
                    String column = columns.next();
                    Object value = row.get(column);
                    // Booleans become "1" or "0" and every other value becomes its string form, so
                    // a number 5 is stored as "5" and a JSON null as "null".
                    values[i].put(column, value instanceof Boolean ? ((Boolean) value ? "1" : "0") : String.valueOf(value));
                }
            }
            resolver.bulkInsert(GameContentProvider.getUri(table), values);
        }
    }

    /**
     * The JSON at the url; a failure to reach the server is a NetworkErrorException.
     */
    static Object fetchJSON(String url) throws Exception {
        CompassHttpResult result = CompassHttpClient.getInstance().synchronousGet(url);
        HubError error = result.getError();
        if (error != null) {
            CCLogger.warn(TAG, "fetchJSON", url + ": " + error);
            // Connect failures, offline devices and timeouts become NetworkErrorException; every
            // other hub error becomes a plain Exception carrying the error's message and cause.
            if (error.getStatusCode() == HubError.HubErrorCode.CONNECT_EXCEPTION || error.getStatusCode() == HubError.HubErrorCode.DEVICE_OFFLINE
                    || error.getStatusCode() == HubError.HubErrorCode.NETWORK_REQUEST_TIMEOUT) {
                throw new NetworkErrorException(error.getMessage());
            }
            throw new Exception(error.getMessage(), error.getException());
        }
        // A successful response that is not a JSON object, such as an array, is still an error.
        if (!(result.getResult().getObject() instanceof JSONObject)) {
            throw new Exception("not a JSON object: " + url);
        }
        return result.getResult().getObject();
    }
}
