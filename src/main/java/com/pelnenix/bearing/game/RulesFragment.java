/*
 * Lists the selected event's game rules as plain text rows, one per achievement in position order:
 * its name, its points, then one line per rule action with the trigger name and the times asked.
 * The rows are built by synchronous content resolver queries while the view is created: one
 * achievements query, plus one rule_actions query per achievement.
 */
package com.pelnenix.bearing.game;

import android.app.Activity;
import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.navigation.access.IntentBuilder;
import com.pelnenix.bearing.game.content.GameContentProvider;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * How the game is played: each achievement with the actions it asks for and the points it gives.
 */
public class RulesFragment extends BaseGameFragment {

    /**
     * Opens the game screen on its rules.
     */
    public static void loadRulesPageDetail(Activity activity) {
        activity.startActivity(new IntentBuilder().buildBaseActivityIntentFromNxUrl(activity, "nx://game?tab=rules"));
    }

    @Override
    String getTitle() {
        return ApplicationDelegate.getContext().getString(R.string.game_rules_title);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ListView list = new ListView(getActivity());
        list.setAdapter(new ArrayAdapter<>(getActivity(), android.R.layout.simple_list_item_1, rules()));
        return list;
    }

    private List<String> rules() {
        List<String> rules = new ArrayList<>();
        // A null selected oid becomes the string "null" here rather than an exception.
        String[] args = {String.valueOf(Event.getSelectedEventOid())};
        try (Cursor achievements = getActivity().getContentResolver().query(GameContentProvider.getUri("achievements"), null, "event_oid = ?", args, "position")) {
            while (achievements != null && achievements.moveToNext()) {
                StringBuilder rule = new StringBuilder(achievements.getString(achievements.getColumnIndex("name")));
                rule.append(": ").append(getString(R.string.game_rules_points, achievements.getInt(achievements.getColumnIndex("points"))));
                // Queried once per achievement by its uid; a null cursor or no rows leaves the row
                // with only its name and points.
                try (Cursor actions = getActivity().getContentResolver().query(GameContentProvider.getUri("rule_actions"), null, "event_oid = ? AND achievement_uid = ?",
                        new String[]{args[0], achievements.getString(achievements.getColumnIndex("uid"))}, null)) {
                    while (actions != null && actions.moveToNext()) {
                        // For example, a trigger_name of VISIT_BOOTH with times 3 becomes the line
                        // "visit booth × 3".
                        rule.append("\n").append(actions.getString(actions.getColumnIndex("trigger_name")).replace('_', ' ').toLowerCase(Locale.getDefault()))
                                .append(" × ").append(actions.getInt(actions.getColumnIndex("times")));
                    }
                }
                rules.add(rule.toString());
            }
        }
        return rules;
    }
}
