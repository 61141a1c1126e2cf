/*
 * Counts game actions on the device and sends them to the game server for one event's player.
 * register stores an action row. advanceRules then moves each matching progress row through the
 * provider's update uri, and when all of an achievement's rules are reached addPoints credits its
 * points to the player row. Last, the stored actions are sent. processStoredPlayerActions posts
 * the player's unsent actions in time order and deletes those rows only after the server answers
 * without error. Every call waits on the content provider and the network.
 */
package com.pelnenix.bearing.game.service;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;

import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.game.GameState;
import com.pelnenix.bearing.game.content.GameContentProvider;
import com.pelnenix.bearing.game.model.Player;
import com.pelnenix.bearing.game.model.PlayerAction;
import com.pelnenix.bearing.net.httpclient.CompassHttpClient;
import com.pelnenix.bearing.net.httpclient.CompassHttpResult;
import com.pelnenix.util.date.DateUtility;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.Date;
import java.util.UUID;

/**
 * A player's actions stored on the device and not yet sent to the game server.
 */
public class PlayerActions {
    /**
     * The event and player uuid choose which stored actions are sent, and the access token is what
     * they are sent with; all three are fixed at construction.
     */
    private final String eventOid;
    private final String playerUuid;
    private final String accessToken;

    public PlayerActions(String eventOid, String playerUuid, String accessToken) {
        this.eventOid = eventOid;
        this.playerUuid = playerUuid;
        this.accessToken = accessToken;
    }

    /**
     * Counts an action of the user in the event's game: stores it, advances the rules it triggers
     * (a rule completed adds its achievement's points) and sends the stored actions. Blocks, so it
     * runs off the main thread. The event's player is made on the game server at its first action.
     */
    public static void register(String eventOid, PlayerAction.TriggerName triggerName) {
        // Nothing is stored without an event or while the game is off, so actions taken then are
        // never counted.
        if (eventOid == null || !new GameState().isGameEnabled()) {
            return;
        }
        ContentResolver contentResolver = ApplicationDelegate.getContext().getContentResolver();
        Player player = Player.loadCurrentPlayer(contentResolver, eventOid);
        // The first action in the event creates the server player. If the server refuses, the
        // action is dropped instead of being stored under no player.
        if (player == null) {
            player = Player.createCurrentPlayer(contentResolver, eventOid);
            if (player == null) {
                return;
            }
        }
        ContentValues action = new ContentValues();
        action.put("event_oid", eventOid);
        action.put("player_uuid", player.getUUID());
        // A random uuid names the action on the server and is the key used to delete it after a
        // successful send.
        action.put("uuid", UUID.randomUUID().toString());
        action.put("trigger_name", triggerName.name());
        // The send orders rows by this value.
        action.put("triggered_at", DateUtility.formatDatetimeForRESTURL(new Date()));
        contentResolver.insert(GameContentProvider.getUri("player_actions"), action);
        // Rules advance before the send, so local progress counts the action even when the network
        // fails.
        advanceRules(contentResolver, eventOid, player.getUUID(), triggerName.name());
        // Earlier actions still stored from failed sends go out in this same call. The boolean
        // result is ignored.
        new PlayerActions(eventOid, player.getUUID(), Player.accessToken(player)).processStoredPlayerActions();
    }

    private static void advanceRules(ContentResolver contentResolver, String eventOid, String playerUuid, String triggerName) {
        // Only this event's rules for this trigger are read, so a trigger with no rule changes
        // nothing.
        try (Cursor rules = contentResolver.query(GameContentProvider.getUri("rule_actions"), null, "event_oid = ? AND trigger_name = ?", new String[]{eventOid, triggerName}, null)) {
            while (rules != null && rules.moveToNext()) {
                String achievementUid = rules.getString(rules.getColumnIndex("achievement_uid"));
                String[] progressArgs = {eventOid, playerUuid, achievementUid, triggerName};
                String progressWhere = "event_oid = ? AND player_uuid = ? AND achievement_uid = ? AND trigger_name = ?";
                try (Cursor progress = contentResolver.query(GameContentProvider.getUri("player_progress"), null, progressWhere, progressArgs, null)) {
                    // The first time the player hits this rule, a progress row starts at completed
                    // 0, with total taken from the rule's times; for example, times 3 means three
                    // matching actions are needed.
                    if (progress == null || !progress.moveToFirst()) {
                        ContentValues row = new ContentValues();
                        row.put("event_oid", eventOid);
                        row.put("player_uuid", playerUuid);
                        row.put("achievement_uid", achievementUid);
                        row.put("trigger_name", triggerName);
                        row.put("total", rules.getInt(rules.getColumnIndex("times")));
                        row.put("completed", 0);
                        contentResolver.insert(GameContentProvider.getUri("player_progress"), row);
                    }
                }
                // The values are empty, so the change to the row is left to the provider behind
                // getUpdateUri. Completion is checked only when the provider reports a changed
                // row.
                if (contentResolver.update(GameContentProvider.getUpdateUri("player_progress"), new ContentValues(), progressWhere, progressArgs) > 0
                        && isAchievementCompleted(contentResolver, eventOid, playerUuid, achievementUid)) {
                    addPoints(contentResolver, eventOid, playerUuid, achievementUid);
                }
            }
        }
    }

    /**
     * Complete when every rule of the achievement has a progress row at its total.
     */
    private static boolean isAchievementCompleted(ContentResolver contentResolver, String eventOid, String playerUuid, String achievementUid) {
        // Counts the achievement's rules in the event, then the player's progress rows at or past
        // total, and the two counts must match. For example, 2 rules with 2 rows done gives true,
        // and 1 row done gives false.
        int rules;
        try (Cursor cursor = contentResolver.query(GameContentProvider.getUri("rule_actions"), null, "event_oid = ? AND achievement_uid = ?", new String[]{eventOid, achievementUid}, null)) {
            rules = cursor != null ? cursor.getCount() : 0;
        }
        try (Cursor cursor = contentResolver.query(GameContentProvider.getUri("player_progress"), null,
                "event_oid = ? AND player_uuid = ? AND achievement_uid = ? AND completed >= total", new String[]{eventOid, playerUuid, achievementUid}, null)) {
            return cursor != null && cursor.getCount() == rules;
        }
    }

    private static void addPoints(ContentResolver contentResolver, String eventOid, String playerUuid, String achievementUid) {
        try (Cursor achievement = contentResolver.query(GameContentProvider.getUri("achievements"), new String[]{"points"},
                "event_oid = ? AND uid = ?", new String[]{eventOid, achievementUid}, null)) {
            if (achievement != null && achievement.moveToFirst()) {
                ContentValues points = new ContentValues();
                // pointsToAdd is passed as a value to the provider's player update uri, which
                // applies it to the matching player row.
                points.put("pointsToAdd", achievement.getInt(0));
                contentResolver.update(GameContentProvider.getUpdateUri("player"), points, "event_oid = ? AND uuid = ?", new String[]{eventOid, playerUuid});
            }
        }
    }

    /**
     * Sends the stored actions and drops those the server took. Blocks, so it runs off the main
     * thread; returns false when they stay stored.
     */
    public boolean processStoredPlayerActions() {
        ContentResolver contentResolver = ApplicationDelegate.getContext().getContentResolver();
        JSONArray actions = new JSONArray();
        String where = "event_oid = ? AND player_uuid = ?";
        String[] args = {eventOid, playerUuid};
        // Sorted by triggered_at so the server gets the actions in the order they were stored.
        try (Cursor cursor = contentResolver.query(GameContentProvider.getUri("player_actions"), null, where, args, "triggered_at ASC")) {
            while (cursor != null && cursor.moveToNext()) {
                actions.put(new JSONObject()
                        .put("uuid", cursor.getString(cursor.getColumnIndex("uuid")))
                        .put("trigger_name", cursor.getString(cursor.getColumnIndex("trigger_name")))
                        .put("triggered_at", cursor.getString(cursor.getColumnIndex("triggered_at"))));
            }
        } catch (JSONException e) {
            // Nothing was sent, so the stored actions stay for the next call.
            return false;
        }
        // Having nothing stored counts as success.
        if (actions.length() == 0) {
            return true;
        }
        String url = Player.gameUri(eventOid).appendPath("players").appendPath(playerUuid).appendPath("actions")
                .appendQueryParameter("access_token", accessToken).toString();
        CompassHttpResult result;
        try {
            result = CompassHttpClient.getInstance().synchronousPost(url, new JSONObject().put("actions", actions));
        } catch (JSONException e) {
            return false;
        }
        // On any error, including the client's timeout, every action stays stored for a later
        // send.
        if (result.getError() != null) {
            return false;
        }
        // Deleting by each sent uuid, not by event and player, keeps any action stored by another
        // call during the send.
        for (int i = 0; i < actions.length(); i++) {
            contentResolver.delete(GameContentProvider.getUri("player_actions"), "uuid = ?", new String[]{actions.optJSONObject(i).optString("uuid")});
        }
        return true;
    }
}
