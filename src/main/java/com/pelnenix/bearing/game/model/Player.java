package com.pelnenix.bearing.game.model;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;

import com.pelnenix.bearing.client.account.AuthenticationHelper;
import com.pelnenix.bearing.client.global.service.CompassUriBuilder;
import com.pelnenix.bearing.game.content.GameContentProvider;
import com.pelnenix.bearing.net.httpclient.CompassHttpClient;
import com.pelnenix.bearing.net.httpclient.CompassHttpResult;
import com.pelnenix.util.CCLogger;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The game player on this device for an event (the local row of the player table). Until the user
 * signs in the player is anonymous, known to the game server by its anonymous token.
 */
public class Player {
    private static final String TAG = Player.class.getSimpleName();

    private final ContentValues values;

    private Player(ContentValues values) {
        this.values = values;
    }

    /**
     * The game server's url for the event's game, e.g. .../events/E/game.
     */
    public static CompassUriBuilder gameUri(String eventOid) {
        return new CompassUriBuilder(CompassUriBuilder.UrlType.V3_EVENT_FETCH_URL).appendPath(eventOid).appendPath("game");
    }

    /**
     * The local player of the event, read from the player table; null when the event has none yet.
     */
    public static Player loadCurrentPlayer(ContentResolver contentResolver, String eventOid) {
        // Only the row flagged is_local counts as this device's player, and only the first is
        // used.
        try (Cursor cursor = contentResolver.query(GameContentProvider.getUri("player"), null, "event_oid = ? AND is_local = 1", new String[]{eventOid}, null)) {
            if (cursor == null || !cursor.moveToFirst()) {
                return null;
            }
            ContentValues values = new ContentValues();
            // Copies every column of the row, so the getters read the stored values.
            DatabaseUtils.cursorRowToContentValues(cursor, values);
            return new Player(values);
        }
    }

    /**
     * Makes the event's player on the game server (the signed-in user's, or an anonymous one with
     * its own token) and stores it as the local player. Blocks; null when the server refuses.
     */
    public static Player createCurrentPlayer(ContentResolver contentResolver, String eventOid) {
        CompassUriBuilder url = gameUri(eventOid).appendPath("players").appendAccessToken();
        CompassHttpResult result = CompassHttpClient.getInstance().synchronousPost(url.toString(), new JSONObject());
        // A failed request, or a body that is not a JSON object, counts as a refusal, and nothing
        // is stored.
        if (result.getError() != null || !(result.getResult().getObject() instanceof JSONObject)) {
            return null;
        }
        JSONObject created = (JSONObject) result.getResult().getObject();
        ContentValues values = new ContentValues();
        values.put("event_oid", eventOid);
        values.put("uuid", created.optString("uuid"));
        // Stored as null, not as an empty string, when the response has no anonymous token.
        values.put("anonymous_access_token", created.optString("anonymous_access_token", null));
        values.put("score", created.optInt("score"));
        values.put("is_local", 1);
        contentResolver.insert(GameContentProvider.getUri("player"), values);
        // Read back from the table, so the player returned is exactly the row just stored.
        return loadCurrentPlayer(contentResolver, eventOid);
    }

    public static void clearCurrentPlayer(ContentResolver contentResolver) {
        // Removes the local player of every event, not only one.
        contentResolver.delete(GameContentProvider.getUri("player"), "is_local = 1", null);
    }

    public String getUUID() {
        return values.getAsString("uuid");
    }

    public String getAnonymousAccessToken() {
        return values.getAsString("anonymous_access_token");
    }

    /**
     * The token the game server knows the player by: the signed-in user's, else the anonymous
     * player's (null without one).
     */
    public static String accessToken(Player player) {
        // The signed-in user's token wins even when an anonymous player with its own token exists.
        return AuthenticationHelper.isAuthenticated() ? AuthenticationHelper.getLocalAccessToken()
                : player != null ? player.getAnonymousAccessToken() : null;
    }

    /**
     * Joins this anonymous player to the signed-in user's player on the game server (the server
     * adds up their scores); the local player, with its progress, then is the user's. Blocks; null
     * when the server refuses.
     */
    public Player merge(ContentResolver contentResolver, String accessToken, String eventOid) {
        try {
            JSONObject body = new JSONObject().put("anonymous_access_token", getAnonymousAccessToken());
            String url = gameUri(eventOid).appendPath("players").appendPath(getUUID()).appendPath("merge")
                    .appendQueryParameter("access_token", accessToken).toString();
            CompassHttpResult result = CompassHttpClient.getInstance().synchronousPost(url, body);
            if (result.getError() != null || !(result.getResult().getObject() instanceof JSONObject)) {
                return null;
            }
            JSONObject merged = (JSONObject) result.getResult().getObject();
            ContentValues update = new ContentValues();
            // Keeps the anonymous player's uuid when the response has none.
            update.put("uuid", merged.optString("uuid", getUUID()));
            update.put("score", merged.optInt("score"));
            // After the merge the local player has no anonymous token, so accessToken can no
            // longer fall back to one.
            update.putNull("anonymous_access_token");
            contentResolver.update(GameContentProvider.getUri("player"), update, "event_oid = ? AND is_local = 1", new String[]{eventOid});
            ContentValues progress = new ContentValues();
            progress.put("player_uuid", update.getAsString("uuid"));
            // This object's values are never updated, so getUUID() still gives the old uuid here
            // and matches the anonymous player's progress rows. The player row must change first
            // because the progress rows take the uuid it got.
            contentResolver.update(GameContentProvider.getUri("player_progress"), progress, "event_oid = ? AND player_uuid = ?", new String[]{eventOid, getUUID()});
            // The reloaded row carries the merged uuid and score.
            return loadCurrentPlayer(contentResolver, eventOid);
        } catch (JSONException e) {
            // Only building the request body throws JSONException here.
            CCLogger.error(TAG, "merge", "unable to build the merge request", e);
            return null;
        }
    }
}
