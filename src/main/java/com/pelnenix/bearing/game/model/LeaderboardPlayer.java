/*
 * Wraps one leaderboard entry's JSON object and reads each field from it on every call, with a
 * default for a missing key. loadForLeaderboard wraps each element of the server's array in array
 * order.
 */
package com.pelnenix.bearing.game.model;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * A player as the game server's leaderboard gives it: rank (-1 for none), name, avatar and score.
 */
public class LeaderboardPlayer {
    /**
     * Subclasses such as Me read their own keys from this same object.
     */
    protected final JSONObject json;

    protected LeaderboardPlayer(JSONObject json) {
        this.json = json;
    }

    public static List<LeaderboardPlayer> loadForLeaderboard(JSONArray players) {
        List<LeaderboardPlayer> list = new ArrayList<>();
        // A null array gives an empty list instead of failing.
        for (int i = 0; players != null && i < players.length(); i++) {
            list.add(new LeaderboardPlayer(players.optJSONObject(i)));
        }
        return list;
    }

    public String getOid() {
        return json.optString("oid");
    }

    public int getRank() {
        return json.optInt("rank", -1);
    }

    public String getAvatarUrl() {
        // Gives null, not an empty string, when the key is absent, so callers can tell there is no
        // avatar.
        return json.optString("avatar_url", null);
    }

    public String getName() {
        return json.optString("name");
    }

    public int getScore() {
        // Gives 0 when the server sent no score.
        return json.optInt("score");
    }
}
