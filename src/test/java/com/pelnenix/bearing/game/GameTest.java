/*
 * Robolectric tests for the event game: the GameContentProvider's tables, the leaderboard,
 * achievement progress and how sign-in, feature flags and connectivity affect them. downloaded
 * loads an event with its game and twelve players into the StandInServer, runs the download task
 * on its own thread and selects the event. open, page, rows and texts then reach into
 * GuideActivity's fragments and read adapter rows as text. Viewing the session detail is the game
 * action under test; tests follow its effect in the provider's player table, on the server and in
 * the progress list.
 */
package com.pelnenix.bearing.game;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.DebugApplicationSettings;
import com.pelnenix.bearing.client.account.AuthenticationHelper;
import com.pelnenix.bearing.client.eventdirectory.controller.EventDirectoryController;
import com.pelnenix.bearing.client.eventdirectory.event.download.EventDownloadRequest;
import com.pelnenix.bearing.client.eventdirectory.event.download.EventDownloadService;
import com.pelnenix.bearing.client.eventdirectory.event.download.EventDownloadTask;
import com.pelnenix.bearing.client.eventguide.detail.DetailActivity;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.navigation.access.IntentBuilder;
import com.pelnenix.bearing.game.content.GameContentProvider;
import com.pelnenix.bearing.testing.AppTest;
import com.pelnenix.bearing.widget.GuideActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.concurrent.atomic.AtomicBoolean;

import standin.StandInServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class GameTest extends AppTest {
    private static final String USERS = "[{'ident':'ann','email':'ann@mail.example','password':'pw','first_name':'Ann','last_name':'Lee'}]";
    /**
     * Achievement a1 completes after one session view and is worth 50 points, a2 needs three views
     * and is worth 20; category c2 has no achievements.
     */
    private static final String GAME = "{'game_info':{'enabled':true},'categories':[{'uid':'c1','name':'Explorer','position':1},{'uid':'c2','name':'Soon','position':2}],"
            + "'achievements':[{'uid':'a1','category_uid':'c1','name':'Curious','completion_title':'Curious!','points':50,'position':1},"
            + "{'uid':'a2','category_uid':'c1','name':'Regular','completion_title':'Regular!','points':20,'position':2}],"
            + "'rule_actions':[{'achievement_uid':'a1','trigger_name':'VIEW_SESSION_DETAIL','times':1},"
            + "{'achievement_uid':'a2','trigger_name':'VIEW_SESSION_DETAIL','times':3}]}";

    @After
    public void stopServer() {
        StandInServer.stop();
    }

    /** Eleven named players scoring 200, 190 ... 100, and Ann with the given score. */
    private static String players(int annScore) {
        // Ann is always the first player, so index 0 of the server's players array is her record,
        // which later tests read and change.
        StringBuilder players = new StringBuilder("[{'uuid':'p-ann','ident':'ann','score':" + annScore + "}");
        for (int i = 0; i < 11; i++) {
            // Scores fall by 10 from 200 for Player 0 to 100 for Player 10.
            players.append(",{'uuid':'p").append(i).append("','name':'Player ").append(i).append("','score':").append(200 - 10 * i).append("}");
        }
        return players.append("]").toString();
    }

    /** The stand-in with the event and its game, downloaded (game included) and selected. */
    private StandInServer downloaded(int annScore) throws Exception {
        StandInServer server = standIn(USERS, "[{'oid':'e1','name':'Harbour Expo','content':{'tables':{'activities':[{'oid':'s1','name':'Opening Keynote'}]}},"
                + "'game':" + GAME + ",'players':" + players(annScore) + "}]");
        AtomicBoolean done = new AtomicBoolean();
        EventDownloadRequest request = new EventDownloadRequest.Builder().taskType(3).eventOid("e1")
                .directoryInfoUrl("https://events.eventdirectory.example/api/client/events/e1/info").build();
        EventDownloadService service = Robolectric.buildService(EventDownloadService.class).create().get();
        // The download task runs on a separate thread while the test thread polls the done flag.
        new Thread(() -> {
            new EventDownloadTask(request, service).run();
            done.set(true);
        }).start();
        waitFor(done::get);
        // The event is selected only after the download has finished.
        Event.setSelectedEvent("e1");
        return server;
    }

    private static GuideActivity open(String url) {
        Intent intent = new IntentBuilder().buildBaseActivityIntentFromNxUrl(org.robolectric.RuntimeEnvironment.getApplication(), url);
        return Robolectric.buildActivity(GuideActivity.class, intent).setup().get();
    }

    private static <T> T page(GuideActivity guide, Class<T> type) {
        // Looks only at the child fragments of the center fragment and returns the first of the
        // wanted type; if none matches, the test fails with the type's name.
        for (android.support.v4.app.Fragment fragment : guide.getSupportFragmentManager().findFragmentByTag("centerFragment").getChildFragmentManager().getFragments()) {
            if (type.isInstance(fragment)) {
                return type.cast(fragment);
            }
        }
        throw new AssertionError("no " + type.getSimpleName());
    }

    /** The texts of the leaderboard's rows, each row's texts joined by "|". */
    private static String rows(RecyclerView list) {
        StringBuilder rows = new StringBuilder();
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            // Creates and binds a new holder for each position, so every adapter row is read
            // whether or not it is laid out on screen.
            RecyclerView.ViewHolder holder = list.getAdapter().createViewHolder(list, list.getAdapter().getItemViewType(i));
            list.getAdapter().bindViewHolder(holder, i);
            rows.append(texts(holder.itemView)).append("\n");
        }
        return rows.toString();
    }

    private static String texts(View view) {
        if (view instanceof TextView) {
            // Only visible TextViews count, each followed by "|"; a ViewGroup joins its children's
            // texts in order, and any other view adds nothing.
            return view.getVisibility() == View.VISIBLE ? ((TextView) view).getText() + "|" : "";
        }
        StringBuilder texts = new StringBuilder();
        for (int i = 0; view instanceof android.view.ViewGroup && i < ((android.view.ViewGroup) view).getChildCount(); i++) {
            texts.append(texts(((android.view.ViewGroup) view).getChildAt(i)));
        }
        return texts.toString();
    }

    @Test
    public void theGameProviderKeepsEachTableAndAddsProgressAndPoints() {
        ContentResolver resolver = app.getContentResolver();
        // Each of the seven tables starts empty; the table name is the assertion message, so a
        // failure names the table.
        for (String table : new String[]{"achievements", "categories", "game_info", "rule_actions", "player_progress", "player", "player_actions"}) {
            try (Cursor cursor = resolver.query(GameContentProvider.getUri(table), null, null, null, null)) {
                assertEquals(table, 0, cursor.getCount());
            }
        }
        ContentValues[] rows = new ContentValues[2];
        for (int i = 0; i < 2; i++) {
            rows[i] = new ContentValues();
            rows[i].put("event_oid", "e1");
            rows[i].put("player_uuid", "p" + i);
            rows[i].put("achievement_uid", "a1");
            rows[i].put("trigger_name", "ADD_SESSION");
            rows[i].put("total", 2);
            rows[i].put("completed", 0);
        }
        // bulkInsert returns the number of rows added, here one progress row for each of p0 and
        // p1.
        assertEquals(2, resolver.bulkInsert(GameContentProvider.getUri("player_progress"), rows));
        String[] p0 = {"p0"};
        for (int i = 0; i < 3; i++) {
            // An update with no values raises completed for the matching row; after three updates
            // against a total of 2 it stands at 2, so it does not pass the total.
            resolver.update(GameContentProvider.getUpdateUri("player_progress"), new ContentValues(), "player_uuid = ?", p0);
        }
        try (Cursor cursor = resolver.query(GameContentProvider.getUri("player_progress"), new String[]{"completed"}, "player_uuid = ?", p0, null)) {
            cursor.moveToFirst();
            assertEquals(2, cursor.getInt(0));
        }
        ContentValues player = new ContentValues();
        player.put("event_oid", "e1");
        player.put("uuid", "p0");
        player.put("score", 10);
        resolver.insert(GameContentProvider.getUri("player"), player);
        ContentValues points = new ContentValues();
        points.put("pointsToAdd", 15);
        // pointsToAdd is added to the stored score rather than replacing it: 10 + 15 = 25.
        resolver.update(GameContentProvider.getUpdateUri("player"), points, "uuid = ?", p0);
        try (Cursor cursor = resolver.query(GameContentProvider.getUri("player"), new String[]{"score"}, null, null, null)) {
            cursor.moveToFirst();
            assertEquals(25, cursor.getInt(0));
        }
        // Only p0's progress row matches, so one row is deleted and p1's stays.
        assertEquals(1, resolver.delete(GameContentProvider.getUri("player_progress"), "player_uuid = ?", p0));
    }

    @Test
    public void theLeaderboardRanksYouInTheTopTenOrBelowIt() throws Exception {
        StandInServer server = downloaded(150);
        assertTrue(signIn("ann@mail.example", "pw", "e1"));
        GuideActivity guide = open("nx://game");
        RecyclerView list = (RecyclerView) page(guide, LeaderboardFragment.class).getView().findViewById(R.id.leaderboard_view);
        // The adapter is set asynchronously, so the list is read only once it exists.
        waitFor(() -> list.getAdapter() != null);
        String top = rows(list);
        // With Ann at 150, five players score higher (200 to 160), so she ranks 6th and sits
        // inside the top ten: one header plus ten rows makes 11 items.
        assertEquals(11, list.getAdapter().getItemCount());
        assertTrue(top, top.startsWith("Top 10|\n1|Player 0|200|\n"));
        assertTrue(top, top.contains("6|Ann Lee|150|"));

        // At 95 all eleven named players outrank Ann, pushing her to 12th.
        server.updateEvent("e1", new JSONObject().put("players", new JSONArray(q(players(95)))));
        android.support.v4.content.LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent("com.pelnenix.userUpdated"));
        // Announcing the user update makes the leaderboard reload; it now has 13 items: the
        // top-ten header, ten rows, a "Your rank" header and Ann's row.
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 13);
        String below = rows(list);
        assertTrue(below, below.endsWith("Your rank|\n12|Ann Lee|95|\n"));
    }

    @Test
    public void viewingASessionRaisesProgressAndScoreAndTheAchievementsShowIt() throws Exception {
        StandInServer server = downloaded(150);
        assertTrue(signIn("ann@mail.example", "pw", "e1"));
        Intent session = new IntentBuilder().buildBaseActivityIntentFromNxUrl(app, "nx://detail?tableName=activities&oid=s1");
        Robolectric.buildActivity(DetailActivity.class, session).setup();
        // One session view completes a1, so Ann's score on the server goes from 150 to 200.
        waitFor(() -> server.event("e1").getJSONArray("players").getJSONObject(0).optInt("score") == 200);
        // The local player row is the one with is_local = 1, and it must agree with the server.
        try (Cursor player = app.getContentResolver().query(GameContentProvider.getUri("player"), new String[]{"score"}, "is_local = 1", null, null)) {
            player.moveToFirst();
            assertEquals(200, player.getInt(0));
        }

        GuideActivity guide = open("nx://game");
        MyProgressFragment progress = page(guide, MyProgressFragment.class);
        ExpandableListView list = (ExpandableListView) progress.getView().findViewById(R.id.my_progress_list);
        // Three groups are expected although the game data names two categories; the first must
        // list both of its achievements before the views are read.
        waitFor(() -> list.getExpandableListAdapter().getGroupCount() == 3 && list.getExpandableListAdapter().getChildrenCount(0) == 2);
        assertEquals("Explorer", texts(list.getExpandableListAdapter().getGroupView(0, true, null, list)).replace("|", ""));
        assertEquals("1/1|Curious|", texts(list.getExpandableListAdapter().getChildView(0, 0, false, null, list)));
        // One of the three views a2 needs has been counted; its 20 points are shown because it is
        // not yet complete.
        assertEquals("1/3|Regular|20|", texts(list.getExpandableListAdapter().getChildView(0, 1, false, null, list)));
        assertEquals("Photo Challenge", texts(list.getExpandableListAdapter().getGroupView(2, false, null, list)).replace("|", ""));
        // every category counts, the one with no achievements yet too
        waitFor(() -> ((TextView) progress.getView().findViewById(R.id.my_progress_stats)).getText().toString().equals("Achievements 1/3 · Categories 0/3"));

        // a view made while the progress is shown shows there
        Robolectric.buildActivity(DetailActivity.class, session).setup();
        // A second view while the progress screen is open must update a2 to 2/3 there without
        // reopening the screen.
        waitFor(() -> "2/3|Regular|20|".equals(texts(list.getExpandableListAdapter().getChildView(0, 1, false, null, list))));
    }

    /** The local player's uuid and score, "uuid score". */
    private String localPlayer() {
        try (Cursor player = app.getContentResolver().query(GameContentProvider.getUri("player"), new String[]{"uuid", "score"}, "is_local = 1", null, null)) {
            // Returns null while no local player row exists, which the polling callers treat as
            // not ready yet.
            return player.moveToFirst() ? player.getString(0) + " " + player.getInt(1) : null;
        }
    }

    @Test
    public void progressMadeBeforeSigningInStaysWithThePlayerItJoins() throws Exception {
        downloaded(150);
        openDetail("nx://detail?tableName=activities&oid=s1");
        // Before sign-in, one view gives the local player a1's 50 points.
        waitFor(() -> localPlayer() != null && localPlayer().endsWith(" 50"));
        assertTrue(signIn("ann@mail.example", "pw", "e1"));
        // After sign-in the local player becomes p-ann with 150 + 50 = 200, so the progress made
        // before sign-in was joined to her.
        waitFor(() -> "p-ann 200".equals(localPlayer()));

        // A second view brings a2 to 2/3 but leaves the score at 200, because a2 needs three
        // views.
        openDetail("nx://detail?tableName=activities&oid=s1");
        MyProgressFragment progress = page(open("nx://game"), MyProgressFragment.class);
        ExpandableListView list = (ExpandableListView) progress.getView().findViewById(R.id.my_progress_list);
        waitFor(() -> list.getExpandableListAdapter().getChildrenCount(0) == 2
                && "2/3|Regular|20|".equals(texts(list.getExpandableListAdapter().getChildView(0, 1, false, null, list))));
        assertEquals("1/1|Curious|", texts(list.getExpandableListAdapter().getChildView(0, 0, false, null, list)));
        assertEquals("p-ann 200", localPlayer());
    }

    @Test
    public void theGameWorksOnceTurnedOnThoughItsDatabaseWasFirstOpenedWhileItWasOff() throws Exception {
        // logging out clears the game's player, and so opens its database, with the game off
        DebugApplicationSettings.setOverrideFlags(true);
        DebugApplicationSettings.overrideFeatureFlag("game", false);
        final boolean[] loggedOut = {false};
        AuthenticationHelper.logOut(Robolectric.buildActivity(EventDirectoryController.class).setup().get(), () -> loggedOut[0] = true);
        waitFor(() -> loggedOut[0]);
        // the app starts again with the game on: the host makes its providers anew
        DebugApplicationSettings.setOverrideFlags(false);
        Robolectric.setupContentProvider(GameContentProvider.class);

        // After the provider is rebuilt, a download and one view must still score a1's 50 points.
        downloaded(150);
        openDetail("nx://detail?tableName=activities&oid=s1");
        waitFor(() -> localPlayer() != null && localPlayer().endsWith(" 50"));
    }

    @Test
    public void theLeaderboardShowsTheAnonymousRowOptOutAndOffline() throws Exception {
        StandInServer server = downloaded(150);
        GuideActivity anonymous = open("nx://game");
        RecyclerView list = (RecyclerView) page(anonymous, LeaderboardFragment.class).getView().findViewById(R.id.leaderboard_view);
        waitFor(() -> list.getAdapter() != null);
        // Without sign-in, the row at position 11, after the header and ten ranked rows, must show
        // the login button.
        RecyclerView.ViewHolder last = list.getAdapter().createViewHolder(list, list.getAdapter().getItemViewType(11));
        list.getAdapter().bindViewHolder(last, 11);
        assertEquals(View.VISIBLE, last.itemView.findViewById(R.id.game_leaderboard_login_button).getVisibility());

        assertTrue(signIn("ann@mail.example", "pw", "e1"));
        // Index 0 is Ann, so opting her out on the server makes the next leaderboard screen show
        // its disabled content.
        server.event("e1").getJSONArray("players").getJSONObject(0).put("opted_out", true);
        GuideActivity optedOut = open("nx://game");
        View disabled = page(optedOut, LeaderboardFragment.class).getView().findViewById(R.id.game_disabled_content);
        waitFor(() -> disabled.getVisibility() == View.VISIBLE);

        setOnline(false);
        // Going offline takes effect through the connectivity broadcast, which makes the open
        // leaderboard show its offline message.
        app.sendBroadcast(new Intent(android.net.ConnectivityManager.CONNECTIVITY_ACTION));
        waitFor(() -> page(optedOut, LeaderboardFragment.class).getView().findViewById(R.id.leaderboard_offline_message).getVisibility() == View.VISIBLE);
    }
}
