package com.pelnenix.bearing.game.model;

import org.json.JSONObject;

/**
 * The user's own place on the leaderboard.
 */
public class Me extends LeaderboardPlayer {

    private Me(JSONObject json) {
        super(json);
    }

    public static Me loadForLeaderboard(JSONObject me) {
        // The server's object is wrapped as given.
        return new Me(me);
    }

    /**
     * The user chose not to play.
     */
    public boolean isOptedOut() {
        // A flag missing from the server's object reads as false, here and in the checks below.
        return json.optBoolean("opted_out");
    }

    public boolean isInTop10() {
        return json.optBoolean("in_top_10");
    }

    /**
     * Shown on the leaderboard with a rank.
     */
    public boolean isVisible() {
        return json.optBoolean("visible");
    }
}
