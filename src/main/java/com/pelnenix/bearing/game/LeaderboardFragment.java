/*
 * Shows the game leaderboard fetched from the server as JSON. The last response is kept in
 * leaderboardJSON and in the saved-instance bundle, so a recreated fragment can redraw without a
 * new request. onStart loads the board and registers a local broadcast receiver whose events clear
 * the cached JSON and fetch again; onStop unregisters it. Four views take turns being shown: the
 * progress bar, the list, the offline message and the game-disabled view, chosen by setLoading,
 * populateTop10List and the two show methods.
 */
package com.pelnenix.bearing.game;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ProgressBar;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.game.model.LeaderboardPlayer;
import com.pelnenix.bearing.game.model.Me;
import com.pelnenix.bearing.game.widget.LeaderboardAdapter;
import com.pelnenix.bearing.net.NetworkAvailabilityCheck;
import com.pelnenix.util.CCLogger;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * UI component that shows users the top 10 players
 */
public class LeaderboardFragment extends BaseGameFragment {
    private static final String TAG = "LeaderboardFragment";
    /**
     * Resolved once when the class is initialised, so ApplicationDelegate must already have a
     * context by the time this class is first used.
     */
    public static String TITLE = ApplicationDelegate.getContext().getResources().getString(R.string.game_leaderboard_title);

    private ProgressBar progressBar;
    private RecyclerView recyclerView;
    private View messageView;
    private View gameDisabledView;
    private Animation in;

    private BroadcastReceiver receiver;

    JSONObject leaderboardJSON; // version of the leaderboard displayed

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (savedInstanceState != null) {
            // A missing key or an unparsable string leaves leaderboardJSON null, so the next load
            // fetches from the server.
            String json = savedInstanceState.getString("leaderboardJSON");
            if (!TextUtils.isEmpty(json)) {
                try {
                    leaderboardJSON = new JSONObject(json);
                } catch (JSONException e) {
                    CCLogger.warn(TAG, "onCreate", "Unable to parse json from bundle, will attempt to retrieve json from the server.");
                }
            }
        }

        // Created once per fragment and reused by each onStart/onStop registration pair.
        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                refreshLeaderboard();
            }
        };
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.game_leaderboard_layout, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        progressBar = view.findViewById(R.id.leaderboard_progress_bar);
        recyclerView = view.findViewById(R.id.leaderboard_view);

        messageView = view.findViewById(R.id.leaderboard_offline_message);
        gameDisabledView = view.findViewById(R.id.game_disabled_content);
    }

    @Override
    public void onStart() {
        super.onStart();
        loadLeaderboard();
        // Registered after loadLeaderboard, so it reacts only to broadcasts sent after this start.
        registerReceiver(receiver);
    }

    @Override
    public void onStop() {
        super.onStop();
        if (receiver != null) {
            LocalBroadcastManager.getInstance(ApplicationDelegate.getContext()).unregisterReceiver(receiver);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Only a leaderboard that actually loaded is saved. When the cache is null the key is
        // absent, and onCreate leaves the next load to fetch again.
        if (leaderboardJSON != null) {
            outState.putString("leaderboardJSON", leaderboardJSON.toString());
        }
    }

    @Override
    String getTitle() {
        return TITLE;
    }

    private void showOfflineMessage() {
        // Does nothing once the view is gone, for example when a request finishes after the
        // fragment's view was destroyed.
        if (getView() != null) {
            if (messageView != null) {
                messageView.setVisibility(View.VISIBLE);
            }
            if (recyclerView != null) {
                recyclerView.setVisibility(View.GONE);
            }
            if (progressBar != null) {
                progressBar.setVisibility(View.GONE);
            }
            if (gameDisabledView != null) {
                gameDisabledView.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Unlike showOfflineMessage, this does not check getView and relies only on the null checks of
     * the cached view fields.
     */
    private void showGameDisabledView() {
        if (messageView != null) {
            messageView.setVisibility(View.GONE);
        }
        if (recyclerView != null) {
            recyclerView.setVisibility(View.GONE);
        }
        if (progressBar != null) {
            progressBar.setVisibility(View.GONE);
        }
        if (gameDisabledView != null) {
            gameDisabledView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Invalidate the current leaderboard and refresh from the server
     */
    public void refreshLeaderboard() {
        // Clearing the cache forces loadLeaderboard to issue a new request instead of redrawing
        // the old data.
        leaderboardJSON = null;
        loadLeaderboard();
    }

    private void loadLeaderboard() {
        // The online check comes first, so cached JSON is not shown while offline; the offline
        // message appears instead.
        if (!NetworkAvailabilityCheck.isOnline()) {
            setLoading(false);
            showOfflineMessage();
            return;
        }

        if (leaderboardJSON == null) {
            // Runs on the thread pool instead of the default serial executor; onPreExecute and
            // onPostExecute run on the main thread.
            new GetLeaderboardRequest() {
                @Override
                protected void onPreExecute() {
                    setLoading(true);
                }

                @Override
                protected void onPostExecute(JSONObject jsonObject) {
                    // A null result is cached as null, and populateTop10List then takes its else
                    // branch and shows the offline message.
                    leaderboardJSON = jsonObject;
                    setLoading(false);
                    populateTop10List();
                }
            }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
        else {
            setLoading(false);
            populateTop10List();
        }
    }

    /**
     * setLoading(false) hides the progress, message and disabled views but leaves the list's
     * visibility untouched, so populateTop10List decides whether the list appears.
     */
    final void setLoading(boolean loading) {
        if (getView() != null) {
            if (progressBar != null) {
                progressBar.setVisibility(loading ? View.VISIBLE : View.GONE);
            }
            if (messageView != null) {
                messageView.setVisibility(View.GONE);
            }
            if (gameDisabledView != null) {
                gameDisabledView.setVisibility(View.GONE);
            }
            if (recyclerView != null && loading) {
                recyclerView.setVisibility(View.GONE);
            }
        }
    }

    final void populateTop10List() {
        View view = getView();
        // All three must be present. If the fetch produced nothing or the view is gone, a warning
        // is logged and the offline message is shown.
        if (view != null && leaderboardJSON != null && recyclerView != null) {
            try {
                // The JSON must hold a "players" array and a "me" object; a missing or mistyped
                // key throws JSONException and ends in the offline message.
                List<LeaderboardPlayer> top10List = LeaderboardPlayer.loadForLeaderboard(leaderboardJSON.getJSONArray("players"));
                Me me = Me.loadForLeaderboard(leaderboardJSON.getJSONObject("me"));
                // An opted-out player sees the disabled view instead of the list.
                if (me.isOptedOut()) {
                    showGameDisabledView();
                }
                else {

                    if (recyclerView != null) {
                        LeaderboardAdapter adapter = new LeaderboardAdapter(top10List, me);

                        // A new layout manager and adapter are set on every populate, replacing
                        // whatever the list showed before.
                        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
                        recyclerView.setAdapter(adapter);
                        recyclerView.setVisibility(View.VISIBLE);
                        // The fade-in from alpha 0 to 1 over 500 ms is built once and replayed on
                        // each populate.
                        if (in == null) {
                            in = new AlphaAnimation(0.0f, 1.0f);
                            in.setDuration(500);
                        }
                        recyclerView.startAnimation(in);
                    }
                }
            } catch (JSONException e) {
                CCLogger.error(TAG, "populateTop10List", "Unable to populate top 10 list due to error parsing json - " + leaderboardJSON, e);
                showOfflineMessage();
            }
        } else {
            CCLogger.warn(TAG, "populateTop10List", "Skipping populate top 10 list - view = " + view + ", leaderboardJSON = " + leaderboardJSON + ", recyclerView = " + recyclerView);
            showOfflineMessage();
        }
    }

    /**
     * Registers only with the local broadcast manager, for two actions: user updates and network
     * changes. Either one triggers refreshLeaderboard.
     */
    private void registerReceiver(BroadcastReceiver receiver) {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.pelnenix.userUpdated");
        intentFilter.addAction("com.pelnenix.networkChanged");
        LocalBroadcastManager.getInstance(ApplicationDelegate.getContext()).registerReceiver(receiver, intentFilter);
    }
}
