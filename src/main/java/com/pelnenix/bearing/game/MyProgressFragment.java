/*
 * Shows the local player's achievements for the selected event in an expandable list grouped by
 * category, with a line of stats above it. Three cursor loaders feed one adapter: the categories,
 * the achievements with the summed times of their rules, and the local player's progress rows.
 * Each finished load hands its cursor to the adapter and then rewrites the stats from it, so the
 * stats are recomputed after every load, in whatever order the loads finish.
 */
package com.pelnenix.bearing.game;

import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.game.content.GameContentProvider;
import com.pelnenix.bearing.game.widget.ExpandableAchievementsAdapter;

/**
 * The player's achievements in the selected event, by category, with how many are complete.
 */
public class MyProgressFragment extends BaseGameFragment implements LoaderManager.LoaderCallbacks<Cursor> {
    /**
     * Loader ids, also used by onCreateLoader and onLoadFinished to pick the query and the adapter
     * setter.
     */
    private static final int CATEGORIES = 0;
    private static final int ACHIEVEMENTS = 1;
    private static final int PROGRESS = 2;

    private ExpandableAchievementsAdapter adapter;
    private TextView stats;

    @Override
    String getTitle() {
        return ApplicationDelegate.getContext().getString(R.string.game_my_progress_title);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.game_my_progress_layout, container, false);
        stats = (TextView) view.findViewById(R.id.my_progress_stats);
        // Created in onCreateView, before onActivityCreated starts the loaders that feed it.
        adapter = new ExpandableAchievementsAdapter(getActivity());
        ((ExpandableListView) view.findViewById(R.id.my_progress_list)).setAdapter(adapter);
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // initLoader reuses an existing loader with the same id, so after a configuration change
        // the last cursors are delivered again rather than queried anew.
        for (int loader : new int[]{CATEGORIES, ACHIEVEMENTS, PROGRESS}) {
            getLoaderManager().initLoader(loader, null, this);
        }
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // String.valueOf turns a null event oid into the string "null" rather than throwing.
        String[] event = {String.valueOf(Event.getSelectedEventOid())};
        switch (id) {
            case CATEGORIES:
                return new CursorLoader(getActivity(), GameContentProvider.getUri("categories"), null, "event_oid = ?", event, "position");
            case ACHIEVEMENTS:
                // Each achievement with the times its rules ask for in all.
                String[] columns = {"uid", "name", "points", "category_uid",
                        "(SELECT SUM(times) FROM rule_actions WHERE rule_actions.event_oid = achievements.event_oid AND rule_actions.achievement_uid = achievements.uid) AS times"};
                return new CursorLoader(getActivity(), GameContentProvider.getUri("achievements"), columns, "event_oid = ?", event, "position");
            default:
                // PROGRESS, and any other id, loads the progress rows of players marked is_local =
                // 1 in the same event; the oid is passed twice, once for each placeholder.
                return new CursorLoader(getActivity(), GameContentProvider.getUri("player_progress"), null,
                        "event_oid = ? AND player_uuid IN (SELECT uuid FROM player WHERE event_oid = ? AND is_local = 1)", new String[]{event[0], event[0]}, null);
        }
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        switch (loader.getId()) {
            case CATEGORIES:
                adapter.setCategoriesCursor(data);
                break;
            case ACHIEVEMENTS:
                adapter.setAchievementsCursor(data);
                break;
            default:
                adapter.setPlayerProgressCursor(data);
                break;
        }
        // The adapter computes its stats from whatever cursors it holds so far; the achievement
        // and category figures fill the two placeholders of game_my_progress_stats.
        ExpandableAchievementsAdapter.Stats progress = adapter.getStats();
        stats.setText(getString(R.string.game_my_progress_stats, progress.getAchievementsStats(), progress.getCategoriesStats()));
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
    }
}
