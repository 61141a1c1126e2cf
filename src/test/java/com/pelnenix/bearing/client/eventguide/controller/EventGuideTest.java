/*
 * Checks the event guide opened on a downloaded event. It covers how the splash screen routes to
 * it, the launch buttons built from launch items, the side menu with counts from the database, and
 * the one-time login prompt. It also covers following an nx URL passed in the intent and
 * forwarding searches. Each test first saves EVENT and CONTENT with downloadedEvent. It then
 * builds EventGuideController through full setup, from an intent that either carries the event or
 * came from the splash screen. No server is started and no user signs in.
 */
package com.pelnenix.bearing.client.eventguide.controller;

import android.app.SearchManager;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.Button;

import com.pelnenix.bearing.client.account.LoginPromptFragment;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.account.AuthenticationController;
import com.pelnenix.bearing.client.eventguide.search.SearchActivity;
import com.pelnenix.bearing.client.global.controller.SplashController;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.testing.AppTest;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class EventGuideTest extends AppTest {
    /**
     * Tests adjust it with replace, for example inserting a features list just before the type
     * key.
     */
    static final String EVENT = "{'oid':'e1','name':'Harbour Expo','type':'public','published':true,'start_date':'2031-05-12T09:00:00','end_date':'2031-05-14T18:00:00'}";
    /**
     * Launch items arrive out of order, with one hidden and one locked. The guide orders them by
     * position and drops the hidden one, giving Website, Sessions, Members. Two of the three
     * activity names contain "keynote", which the search test counts.
     */
    static final String CONTENT = "{'launch_items':["
            + "{'oid':'li2','display_name':'Sessions','url':'nx://home/?fragment=sessions','position':2},"
            + "{'oid':'li1','display_name':'Website','url':'https://harbour.example/expo','position':1},"
            + "{'oid':'li3','display_name':'Hidden','url':'nx://home','position':3,'hidden':true},"
            + "{'oid':'li4','display_name':'Members','url':'https://harbour.example/members','position':4,'locked':true}],"
            + "'activities':[{'oid':'s1','name':'Opening Keynote'},{'oid':'s2','name':'Harbour Walk'},{'oid':'s3','name':'Keynote Q&A'}]}";

    private EventGuideController guide(Intent intent) {
        // setup() runs create, start and resume. Only the activity is returned, so tests cannot
        // drive later lifecycle steps.
        ActivityController<EventGuideController> controller = Robolectric.buildActivity(EventGuideController.class, intent).setup();
        return controller.get();
    }

    private static List<Button> launchButtons(EventGuideController guide) {
        // The buttons are read in child order from the centre fragment's launch area. The cast
        // fails if any child is not a Button.
        ViewGroup items = (ViewGroup) guide.getSupportFragmentManager().findFragmentByTag("centerFragment").getView().findViewById(R.id.launch_area_items);
        List<Button> buttons = new ArrayList<>();
        for (int i = 0; i < items.getChildCount(); i++) {
            buttons.add((Button) items.getChildAt(i));
        }
        return buttons;
    }

    @Test
    public void theLauncherOpensTheSelectedEventsGuideOnItsLaunchItems() throws Exception {
        Event event = downloadedEvent(EVENT, CONTENT);
        // With a downloaded event present, the splash screen starts the guide directly, and that
        // recorded intent is reused to build the guide.
        SplashController splash = Robolectric.buildActivity(SplashController.class).setup().get();
        Intent intent = shadowOf(splash).getNextStartedActivity();
        assertEquals(EventGuideController.class.getName(), intent.getComponent().getClassName());

        EventGuideController guide = guide(intent);
        assertEquals("Harbour Expo", guide.getTitle().toString());
        List<String> names = new ArrayList<>();
        for (Button button : launchButtons(guide)) {
            names.add(button.getText().toString());
        }
        assertEquals(Arrays.asList("Website", "Sessions", "Members"), names);

        // an unlocked web item opens in the browser; a locked one asks the signed-out user to log in
        launchButtons(guide).get(0).performClick();
        Intent web = shadowOf(guide).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, web.getAction());
        assertEquals("https://harbour.example/expo", web.getDataString());
        // Index 2 is the locked Members item. With nobody signed in, it starts login for a result
        // instead of a plain activity.
        launchButtons(guide).get(2).performClick();
        assertEquals(AuthenticationController.class.getName(), shadowOf(guide).getNextStartedActivityForResult().intent.getComponent().getClassName());
    }

    @Test
    public void theSideMenuListsTheEventsItemsWithBadgesFromTheDatabase() throws Exception {
        // Three received contacts are spliced in just before the activities key, and two of them
        // are still requested. The badge counts only those two.
        Event event = downloadedEvent(EVENT, CONTENT.replace("'activities'", "'contacts':["
                + "{'oid':'c1','display_name':'Ann','shared_or_received':'received','status':'requested'},"
                + "{'oid':'c2','display_name':'Bob','shared_or_received':'received','status':'requested'},"
                + "{'oid':'c3','display_name':'Cat','shared_or_received':'received','status':'accepted'}],'activities'"));
        EventGuideController guide = guide(new Intent(app, EventGuideController.class).putExtra("com.pelnenix.activeEvent", event));
        // The badge count is filled in after the menu first appears, so it is polled.
        waitFor(() -> menu(guide).contains("My Contacts (2)"));
        // Hidden launch items are left out, and the account section offers Log In because no user
        // is signed in.
        assertEquals(Arrays.asList("# Harbour Expo", "# Event Guide", "Website", "Sessions", "Members",
                "# My Items", "Activity Feed", "My Schedule", "My Contacts (2)", "My Notes", "# Account", "Log In"), menu(guide));
    }

    @Test
    public void theLoginPromptShowsOnceForAnEventThatSetsUpProfiles() throws Exception {
        // Adds the attendee_profile_setup feature to the event, which makes the guide show the
        // login prompt on first open.
        Event event = downloadedEvent(EVENT.replace("'type'", "'features':['attendee_profile_setup'],'type'"), CONTENT);
        Intent intent = new Intent(app, EventGuideController.class).putExtra("com.pelnenix.activeEvent", event);
        EventGuideController guide = guide(intent);
        LoginPromptFragment prompt = (LoginPromptFragment) guide.getSupportFragmentManager().findFragmentByTag(LoginPromptFragment.TAG);
        ((android.support.v7.app.AlertDialog) prompt.getDialog()).getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        // The login start is posted, so the looper is idled before it is checked.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(AuthenticationController.class.getName(), shadowOf(guide).getNextStartedActivityForResult().intent.getComponent().getClassName());

        EventGuideController again = guide(intent);
        // A second guide built from the same intent shows no prompt, so the fact that it was
        // already shown outlives the first activity.
        assertEquals(null, again.getSupportFragmentManager().findFragmentByTag(LoginPromptFragment.TAG));
    }

    @Test
    public void theGuideOpensTheNxUrlItIsGivenAndForwardsSearches() throws Exception {
        Event event = downloadedEvent(EVENT, CONTENT);
        // The guide is expected to open this URL at once by starting another instance of itself,
        // with the URL's fragment parameter copied into an extra.
        Intent intent = new Intent().putExtra("com.pelnenix.activeEvent", event).putExtra("nx_url_to_open_next", "nx://home/?fragment=notifications");
        intent.setClass(app, EventGuideController.class);
        EventGuideController guide = guide(intent);
        Intent next = shadowOf(guide).getNextStartedActivity();
        assertEquals(EventGuideController.class.getName(), next.getComponent().getClassName());
        assertEquals("notifications", next.getStringExtra("fragment"));

        // A search delivered to the running guide is forwarded to SearchActivity. There the query
        // matches two of the three activities, and Keynote Q&A is expected first even though
        // CONTENT lists it last.
        guide.onNewIntent(new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "keynote"));
        Intent search = shadowOf(guide).getNextStartedActivity();
        assertEquals(SearchActivity.class.getName(), search.getComponent().getClassName());
        SearchActivity results = Robolectric.buildActivity(SearchActivity.class, search).setup().get();
        android.widget.ListView list = (android.widget.ListView) results.findViewById(R.id.search_results);
        assertEquals(2, list.getAdapter().getCount());
        assertEquals("Keynote Q&A", list.getAdapter().getItem(0));
    }
}
