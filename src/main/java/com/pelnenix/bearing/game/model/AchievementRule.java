package com.pelnenix.bearing.game.model;

import android.database.Cursor;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * An achievement as the player sees it: its name and points, and how many of the times its rules
 * ask for the player has done.
 */
public class AchievementRule {
    private String name;
    private int points;
    private int progress;
    private int times;

    /**
     * The achievements of a cursor over the achievements table (with a "times" column, the times
     * their rules ask for), each with the player's progress from a cursor over player_progress, by
     * category uid.
     */
    public static Map<String, List<AchievementRule>> loadForAchievementsList(Cursor achievements, Cursor playerProgress) {
        // The completed count for each achievement uid, summed over the player's progress rows.
        Map<String, Integer> completed = new HashMap<>();
        // Starts before the first row, so every row is read wherever the cursor was left.
        for (playerProgress.moveToPosition(-1); playerProgress.moveToNext(); ) {
            String achievement = playerProgress.getString(playerProgress.getColumnIndex("achievement_uid"));
            int done = playerProgress.getInt(playerProgress.getColumnIndex("completed"));
            // Several rows for one achievement add up; for example, 2 and 3 give 5.
            completed.put(achievement, done + (completed.containsKey(achievement) ? completed.get(achievement) : 0));
        }
        Map<String, List<AchievementRule>> rules = new HashMap<>();
        for (achievements.moveToPosition(-1); achievements.moveToNext(); ) {
            AchievementRule rule = new AchievementRule();
            String uid = achievements.getString(achievements.getColumnIndex("uid"));
            rule.setName(achievements.getString(achievements.getColumnIndex("name")));
            rule.setPoints(achievements.getInt(achievements.getColumnIndex("points")));
            rule.setTimes(achievements.getInt(achievements.getColumnIndex("times")));
            // An achievement with no progress row starts at 0.
            rule.setProgress(completed.containsKey(uid) ? completed.get(uid) : 0);
            String category = achievements.getString(achievements.getColumnIndex("category_uid"));
            // Grouped by category uid. Within a group, rules keep the cursor's order.
            if (!rules.containsKey(category)) {
                rules.put(category, new ArrayList<AchievementRule>());
            }
            rules.get(category).add(rule);
        }
        return rules;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setPoints(int points) {
        this.points = points;
    }

    public void setProgress(int progress) {
        this.progress = progress;
    }

    public void setTimes(int times) {
        this.times = times;
    }

    public boolean isCompleted() {
        // An achievement that asks for 0 times is never complete, whatever the progress.
        return times > 0 && progress >= times;
    }

    /**
     * Done over asked, e.g. "3/7".
     */
    public String getDisplayableProgress() {
        // Capped at the total; for example, progress 9 with times 7 shows "7/7".
        return Math.min(progress, times) + "/" + times;
    }

    public String getDisplayablePoints() {
        return String.valueOf(points);
    }
}
