package com.pelnenix.bearing.testing;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.account.AuthenticationHelper;
import com.pelnenix.bearing.client.eventguide.controller.EventGuideController;
import com.pelnenix.bearing.client.eventguide.detail.DetailActivity;
import com.pelnenix.bearing.client.global.controller.SplashController;
import com.pelnenix.bearing.client.global.service.CompassUriBuilder;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.model.User;
import com.pelnenix.bearing.client.navigation.access.IntentBuilder;
import com.pelnenix.bearing.client.util.db.StorageManager;
import com.pelnenix.bearing.widget.GuideActivity;
import org.json.JSONObject;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import standin.StandInServer;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Base of the tests that run the app against the stand-in server. Robolectric starts a new
 * application for each test in the same class loader, so the app's process-wide state is reset.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    /**
     * The application Robolectric made for this test, set afresh in resetProcessState.
     */
    protected Application app;

    @Before
    public void resetProcessState() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Clears User's static instance by reflection so a sign-in from an earlier test cannot
        // carry over; the field must stay named instance.
        Field user = User.class.getDeclaredField("instance");
        user.setAccessible(true);
        user.set(null, null);
        // Rebuilt per test so no URL is built from an earlier test's mapping.
        CompassUriBuilder.refreshEventSpecificUrlMapping();
    }

    /** JSON written with single quotes. */
    protected static String q(String json) {
        // Every single quote becomes a double quote, so no value written this way can hold an
        // apostrophe.
        return json.replace('\'', '"');
    }

    /** Connects the device to a network, or takes it off. */
    protected void setOnline(boolean online) {
        android.net.ConnectivityManager manager = (android.net.ConnectivityManager) app.getSystemService(android.content.Context.CONNECTIVITY_SERVICE);
        // Online means a connected Wi-Fi network; null leaves no active network, which the client
        // treats as offline.
        shadowOf(manager).setActiveNetworkInfo(online ? org.robolectric.shadows.ShadowNetworkInfo.newInstance(android.net.NetworkInfo.DetailedState.CONNECTED,
                android.net.ConnectivityManager.TYPE_WIFI, 0, true, android.net.NetworkInfo.State.CONNECTED) : null);
    }

    /** Starts the stand-in server holding these users and events (JSON arrays, single-quoted). */
    protected StandInServer standIn(String users, String events) throws IOException {
        // Each call gets its own temporary directory, holding users.json and events.json.
        File data = Files.createTempDirectory("standin").toFile();
        Files.write(new File(data, "users.json").toPath(), q(users).getBytes(StandardCharsets.UTF_8));
        Files.write(new File(data, "events.json").toPath(), q(events).getBytes(StandardCharsets.UTF_8));
        // The server listens at the app's proxy_server address, so the app's own requests reach
        // it.
        return StandInServer.start(data, app.getString(R.string.proxy_server));
    }

    /**
     * An event downloaded and selected, with its content ({table: [rows]}); both single-quoted JSON.
     */
    protected static Event downloadedEvent(String event, String tables) throws Exception {
        Event downloaded = Event.fromJSON(new JSONObject(q(event)));
        // Marked downloaded before save so the stored record carries the flag.
        downloaded.setDownloaded(true);
        downloaded.save();
        Event.setSelectedEvent(downloaded);
        // The content is stored under the event's oid, the same key the guide reads.
        StorageManager.getInstance().storeEventContent(downloaded.getOid(), new JSONObject(q(tables)));
        return downloaded;
    }

    /** A detail screen, opened for its nx:// URL. */
    protected static DetailActivity openDetail(String url) {
        Intent intent = new IntentBuilder().buildBaseActivityIntentFromNxUrl(RuntimeEnvironment.getApplication(), url);
        return Robolectric.buildActivity(DetailActivity.class, intent).setup().get();
    }

    protected static RecyclerView list(DetailActivity detail) {
        return (RecyclerView) detail.findViewById(R.id.view_detail_main_recyclerview);
    }

    /** Each row of the detail, bound as the list binds it. */
    protected static List<View> rows(DetailActivity detail) {
        RecyclerView list = list(detail);
        RecyclerView.Adapter adapter = list.getAdapter();
        List<View> rows = new ArrayList<>();
        for (int i = 0; i < adapter.getItemCount(); i++) {
            // Each row gets a new holder, created and bound as the adapter would, with no
            // recycling, so a view never holds an earlier row's data.
            RecyclerView.ViewHolder holder = adapter.createViewHolder(list, adapter.getItemViewType(i));
            adapter.bindViewHolder(holder, i);
            rows.add(holder.itemView);
        }
        return rows;
    }

    /** Whether a sync the guide started is still running. */
    protected static boolean syncing() {
        // Any thread named SyncRunner counts, whoever started it.
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if ("SyncRunner".equals(thread.getName())) {
                return true;
            }
        }
        return false;
    }

    /** The guide, opened from the launcher. */
    protected static EventGuideController openGuide() {
        SplashController splash = Robolectric.buildActivity(SplashController.class).setup().get();
        return Robolectric.buildActivity(EventGuideController.class, shadowOf(splash).getNextStartedActivity()).setup().get();
    }

    /** The side menu's rows: each group's title, then its children's titles with their badges. */
    protected static List<String> menu(GuideActivity guide) {
        ExpandableListView list = (ExpandableListView) guide.findViewById(R.id.event_extras_list);
        ExpandableListAdapter adapter = list.getExpandableListAdapter();
        List<String> rows = new ArrayList<>();
        for (int group = 0; group < adapter.getGroupCount(); group++) {
            View header = adapter.getGroupView(group, true, null, list);
            // The "# " prefix tells group headers apart from child rows.
            rows.add("# " + ((TextView) header.findViewById(R.id.list_header_title)).getText());
            for (int child = 0; child < adapter.getChildrenCount(group); child++) {
                View row = adapter.getChildView(group, child, false, null, list);
                TextView badge = (TextView) row.findViewById(R.id.list_item_badge);
                // A visible badge is appended in parentheses, e.g. "Notes (3)"; a hidden one adds
                // nothing.
                rows.add(((TextView) row.findViewById(R.id.list_item_title)).getText()
                        + (badge.getVisibility() == View.VISIBLE ? " (" + badge.getText() + ")" : ""));
            }
        }
        return rows;
    }

    /**
     * Taps the side menu's row of this title, then plays the drawer's frames while it closes (a
     * row of the menu's own settings leaves it open).
     */
    protected static void tapMenu(GuideActivity guide, String title) {
        DrawerLayout drawer = (DrawerLayout) guide.findViewById(R.id.guide_drawer_layout);
        // Opened without animation so the rows can be clicked at once.
        drawer.openDrawer(GravityCompat.START, false);
        ExpandableListView menu = (ExpandableListView) guide.findViewById(R.id.event_extras_list);
        // Flat positions cover headers and children; headers have no list_item_title and are
        // skipped, and every row with the title is clicked, not only the first.
        for (int position = 0; position < menu.getAdapter().getCount(); position++) {
            View row = menu.getAdapter().getView(position, null, menu);
            TextView rowTitle = (TextView) row.findViewById(R.id.list_item_title);
            if (rowTitle != null && rowTitle.getText().toString().equals(title)) {
                menu.performItemClick(row, position, menu.getItemIdAtPosition(position));
            }
        }
        // At most 100 frames of 10 ms, one second of looper time; a drawer left open runs all 100
        // and then gives up.
        for (int frame = 0; frame < 100 && drawer.isDrawerOpen(GravityCompat.START); frame++) {
            drawer.computeScroll();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        }
    }

    /** Runs the main looper, its clock with it, until the condition holds; fails after ten seconds. */
    protected static void waitFor(Callable<Boolean> condition) throws Exception {
        // Ten seconds of real time; each round advances the looper clock 10 ms and sleeps 10 ms so
        // background threads can progress.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting");
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            Thread.sleep(10);
        }
    }

    /**
     * Plays the user on the sign-in page (the form posts the credentials; eventOid may be null)
     * and returns the redirect to the app's callback.
     */
    protected String signInRedirect(String email, String password, String eventOid) throws IOException {
        HttpURLConnection page = (HttpURLConnection) new URL("http://" + app.getString(R.string.proxy_server) + "/accounts/oauth/login").openConnection();
        // Redirects are not followed, so the Location header with the callback's code is read
        // here.
        page.setInstanceFollowRedirects(false);
        page.setDoOutput(true);
        String form = "username=" + URLEncoder.encode(email, "UTF-8") + "&password=" + URLEncoder.encode(password, "UTF-8")
                + "&redirect_uri=" + URLEncoder.encode(new CompassUriBuilder(CompassUriBuilder.UrlType.NX_AUTHENTICATE_CALLBACK).toString(), "UTF-8")
                + (eventOid != null ? "&event=" + eventOid : "");
        try (OutputStream out = page.getOutputStream()) {
            out.write(form.getBytes(StandardCharsets.UTF_8));
        }
        // Null when the answer has no Location header; signIn then returns false.
        return page.getHeaderField("Location");
    }

    /** Signs in through AuthenticationHelper as the app does with the callback's code. */
    protected boolean signIn(String email, String password, String eventOid) throws IOException {
        String redirect = signInRedirect(email, password, eventOid);
        return redirect != null && new AuthenticationHelper().authenticateWithHubResponseUri(Uri.parse(redirect));
    }
}
