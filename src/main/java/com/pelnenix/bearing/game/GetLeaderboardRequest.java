package com.pelnenix.bearing.game;

import android.os.AsyncTask;

import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.global.service.CompassUriBuilder;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.game.model.Player;
import com.pelnenix.bearing.net.httpclient.CompassHttpClient;
import com.pelnenix.bearing.net.httpclient.CompassHttpResult;

import org.json.JSONObject;

/**
 * Gets the selected event's leaderboard from the game server: the top players ("players") and
 * the user's own place ("me"), asked as the signed-in user or the anonymous player. Null when it
 * can't be had.
 */
public class GetLeaderboardRequest extends AsyncTask<Void, Void, JSONObject> {

    @Override
    protected JSONObject doInBackground(Void... params) {
        String eventOid = Event.getSelectedEventOid();
        // No selected event gives null without a network call.
        if (eventOid == null) {
            return null;
        }
        CompassUriBuilder url = Player.gameUri(eventOid).appendPath("leaderboard");
        // The player is loaded from the content resolver on this background thread.
        Player player = Player.loadCurrentPlayer(ApplicationDelegate.getContext().getContentResolver(), eventOid);
        String token = Player.accessToken(player);
        // No token: the leaderboard is asked for anonymously.
        if (token != null) {
            url.appendQueryParameter("access_token", token);
        }
        CompassHttpResult result = CompassHttpClient.getInstance().synchronousGet(url.toString());
        // A request error, or a body that is not a JSON object, gives null.
        return result.getError() == null && result.getResult().getObject() instanceof JSONObject ? (JSONObject) result.getResult().getObject() : null;
    }
}
