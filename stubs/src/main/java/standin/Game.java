// Part of the stand-in server (see StandInServer): an event's game. Players come from the event's
// "players" data (each {uuid, ident or name, score}) and are made as the app asks; the actions a
// player sends advance the rules of the event's "game" data, and an achievement whose rules are
// all done adds its points to the player's score. The leaderboard ranks the named players by score.
package standin;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

class Game {

    /** client/v3/events/<event>/game/...: players, players/<uuid>/merge, players/<uuid>/actions, leaderboard. */
    static StandInServer.Response route(StandInServer server, StandInServer.Request request, JSONObject event) throws JSONException {
        if (!event.has("players")) {
            event.put("players", new JSONArray());
        }
        String user = request.user();
        String what = request.segment(5);
        if ("leaderboard".equals(what)) {
            return StandInServer.Response.json(leaderboard(server, event, me(event, user, request.query.get("access_token"))));
        }
        if (!"players".equals(what) || !"POST".equals(request.method)) {
            return StandInServer.Response.status(404);
        }
        String uuid = request.segment(6);
        if (uuid == null) {
            return StandInServer.Response.json(user != null ? playerOf(event, user) : anonymous(event));
        }
        JSONObject player = find(event, "uuid", uuid);
        if (player == null) {
            return StandInServer.Response.status(404);
        }
        if ("merge".equals(request.segment(7)) && user != null) {
            JSONObject anonymous = find(event, "anonymous_access_token", request.json().optString("anonymous_access_token"));
            JSONObject own = playerOf(event, user);
            if (anonymous != null && anonymous != own) {
                own.put("score", own.optInt("score") + anonymous.optInt("score"));
                remove(event, anonymous);
            }
            return StandInServer.Response.json(own);
        }
        if ("actions".equals(request.segment(7))) {
            JSONArray actions = request.json().optJSONArray("actions");
            for (int i = 0; actions != null && i < actions.length(); i++) {
                act(event, player, actions.getJSONObject(i).optString("trigger_name"));
            }
            return StandInServer.Response.json(new JSONObject().put("score", player.optInt("score")));
        }
        return StandInServer.Response.status(404);
    }

    private static JSONObject find(JSONObject event, String key, String value) throws JSONException {
        for (JSONObject player : StandInServer.objects(event.getJSONArray("players"))) {
            if (value != null && value.equals(player.optString(key, null))) {
                return player;
            }
        }
        return null;
    }

    private static void remove(JSONObject event, JSONObject player) throws JSONException {
        JSONArray players = event.getJSONArray("players");
        for (int i = 0; i < players.length(); i++) {
            if (players.get(i) == player) {
                players.remove(i);
                return;
            }
        }
    }

    private static JSONObject playerOf(JSONObject event, String ident) throws JSONException {
        JSONObject player = find(event, "ident", ident);
        if (player == null) {
            player = new JSONObject().put("uuid", "p-" + ident).put("ident", ident).put("score", 0);
            event.getJSONArray("players").put(player);
        }
        return player;
    }

    private static JSONObject anonymous(JSONObject event) throws JSONException {
        JSONObject player = new JSONObject().put("uuid", UUID.randomUUID().toString())
                .put("anonymous_access_token", UUID.randomUUID().toString()).put("score", 0);
        event.getJSONArray("players").put(player);
        return player;
    }

    /** The user's player, the anonymous player of the token, or null. */
    private static JSONObject me(JSONObject event, String user, String token) throws JSONException {
        return user != null ? find(event, "ident", user) : find(event, "anonymous_access_token", token);
    }

    /** Counts an action toward the rules that name its trigger; a newly finished achievement adds its points. */
    private static void act(JSONObject event, JSONObject player, String trigger) throws JSONException {
        JSONObject game = event.optJSONObject("game") != null ? event.getJSONObject("game") : new JSONObject();
        JSONArray rules = game.optJSONArray("rule_actions") != null ? game.getJSONArray("rule_actions") : new JSONArray();
        if (!player.has("progress")) {
            player.put("progress", new JSONObject()).put("completed", new JSONArray());
        }
        JSONObject progress = player.getJSONObject("progress");
        for (JSONObject rule : StandInServer.objects(rules)) {
            String key = rule.optString("achievement_uid") + "/" + rule.optString("trigger_name");
            if (trigger.equals(rule.optString("trigger_name")) && progress.optInt(key) < rule.optInt("times")) {
                progress.put(key, progress.optInt(key) + 1);
            }
        }
        JSONArray achievements = game.optJSONArray("achievements") != null ? game.getJSONArray("achievements") : new JSONArray();
        for (JSONObject achievement : StandInServer.objects(achievements)) {
            String uid = achievement.optString("uid");
            boolean done = true;
            JSONArray completed = player.getJSONArray("completed");
            for (int i = 0; i < completed.length(); i++) {
                done &= !uid.equals(completed.getString(i));
            }
            for (JSONObject rule : StandInServer.objects(rules)) {
                if (uid.equals(rule.optString("achievement_uid")) && progress.optInt(uid + "/" + rule.optString("trigger_name")) < rule.optInt("times")) {
                    done = false;
                }
            }
            if (done) {
                player.getJSONArray("completed").put(uid);
                player.put("score", player.optInt("score") + achievement.optInt("points"));
            }
        }
    }

    /** The named players by score ("players": the top ten with their ranks) and the asker's place ("me"). */
    private static JSONObject leaderboard(StandInServer server, JSONObject event, JSONObject me) throws JSONException {
        List<JSONObject> ranked = new ArrayList<>();
        for (JSONObject player : StandInServer.objects(event.getJSONArray("players"))) {
            if (!player.has("anonymous_access_token") && !player.optBoolean("opted_out")) {
                ranked.add(player);
            }
        }
        ranked.sort((a, b) -> b.optInt("score") - a.optInt("score"));
        JSONArray top = new JSONArray();
        JSONObject mine = new JSONObject().put("rank", -1).put("score", me != null ? me.optInt("score") : 0)
                .put("opted_out", me != null && me.optBoolean("opted_out")).put("visible", false).put("in_top_10", false);
        for (int i = 0; i < ranked.size(); i++) {
            JSONObject player = ranked.get(i);
            JSONObject entry = new JSONObject().put("oid", player.getString("uuid")).put("rank", i + 1).put("score", player.optInt("score"));
            JSONObject account = server.users.get(player.optString("ident"));
            entry.put("name", account != null ? account.optString("first_name") + " " + account.optString("last_name") : player.optString("name"));
            entry.put("avatar_url", account != null ? account.optString("avatar_url", null) : player.optString("avatar_url", null));
            if (i < 10) {
                top.put(entry);
            }
            if (player == me) {
                mine = new JSONObject(entry.toString()).put("visible", true).put("opted_out", false).put("in_top_10", i < 10);
            }
        }
        return new JSONObject().put("players", top).put("me", mine);
    }
}
