/*
 * Checks how navigation decides access and what kind of target a URL is. Access is asked of
 * NavigationAccessController with a LaunchItem whose only set field is locked. The expected
 * AuthenticationAction changes as the test signs in different users and selects an invite-only
 * event. Another test taps through the register prompt for a locked launch item, and the last maps
 * sample URLs to NavigationType values and checks two NavigatorUrl rewrites.
 */
package com.pelnenix.bearing.client.navigation;

import android.content.Intent;
import android.support.v7.app.AlertDialog;

import com.pelnenix.bearing.client.eventguide.controller.EventGuideController;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.model.LaunchItem;
import com.pelnenix.bearing.client.model.User;
import com.pelnenix.bearing.client.navigation.NavigationAccessController.AuthenticationAction;
import com.pelnenix.bearing.testing.AppTest;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import standin.StandInServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class NavigationTest extends AppTest {
    /**
     * ann has no event lists, bob lists e1 in blocked_event_oids and cat lists e1 in event_oids;
     * the access test relies on each of these.
     */
    private static final String USERS = "[{'ident':'ann','email':'ann@mail.example','password':'pw','first_name':'Ann'},"
            + "{'ident':'bob','email':'bob@mail.example','password':'pw','first_name':'Bob','blocked_event_oids':['e1']},"
            + "{'ident':'cat','email':'cat@mail.example','password':'pw','first_name':'Cat','event_oids':['e1']}]";
    /**
     * A single locked launch item, whose url the register test opens.
     */
    private static final String CONTENT = "{'launch_items':[{'oid':'li1','display_name':'Members','url':'https://harbour.example/members','position':1,'locked':true}]}";

    @After
    public void stopServer() {
        StandInServer.stop();
    }

    /**
     * Builds a LaunchItem with only its locked flag set and asks for the action for url in the app
     * context.
     */
    private AuthenticationAction action(String url, boolean locked) throws Exception {
        LaunchItem item = new LaunchItem();
        item.put("locked", locked);
        return new NavigationAccessController().getAuthenticationAction(url, app, item);
    }

    /** Signs in to the selected event, as the guide's login does. */
    private void signInAs(final String ident) throws Exception {
        assertTrue(signIn(ident + "@mail.example", "pw", Event.getSelectedEventOid()));
        User.getInstance().update();
        // User.update may finish later, so the wait ends once User reports the new ident.
        waitFor(() -> ident.equals(User.getInstance().getIdent()));
    }

    @Test
    public void accessFollowsTheTableOfSignInEventPrivacyLockAndAttendeeList() throws Exception {
        // Before any server or event exists, even a locked item gives PROCEED_TO_CONTENT.
        assertEquals(AuthenticationAction.PROCEED_TO_CONTENT, action("https://harbour.example/members", true));
        standIn(USERS, "[{'oid':'e1','name':'Harbour Expo','type':'public'},{'oid':'e2','name':'Board Day','type':'public','invite_only':true}]");
        // e2 is invite only; e1 is downloaded last.
        downloadedEvent("{'oid':'e2','name':'Board Day','invite_only':true}", "{}");
        downloadedEvent("{'oid':'e1','name':'Harbour Expo'}", "{}");

        assertEquals(AuthenticationAction.PROCEED_TO_CONTENT, action("nx://home", false));
        // While signed out, locked content requires login, and the unlocked attendee list offers
        // optional registration.
        assertEquals(AuthenticationAction.MUST_LOGIN_TO_PROCEED, action("nx://home", true));
        assertEquals(AuthenticationAction.OPTIONALLY_REGISTER_TO_PROCEED, action("nx://attendees", false));

        // Once signed in, ann must still register for e1's locked content; on the invite-only e2
        // she must be invited instead.
        signInAs("ann");
        assertEquals(AuthenticationAction.MUST_REGISTER_TO_PROCEED, action("nx://home", true));
        // Each change of selected event is followed by a new sign-in for that event's oid.
        Event.setSelectedEvent("e2");
        signInAs("ann");
        assertEquals(AuthenticationAction.MUST_BE_INVITED_TO_PROCEED, action("nx://home", true));
        Event.setSelectedEvent("e1");

        // bob is blocked from e1, while cat is listed for it and proceeds to locked and unlocked
        // content.
        signInAs("bob");
        assertEquals(AuthenticationAction.REMOVED_FROM_EVENT, action("nx://home", true));
        signInAs("cat");
        assertEquals(AuthenticationAction.PROCEED_TO_CONTENT, action("nx://home", true));
        assertEquals(AuthenticationAction.PROCEED_TO_CONTENT, action("nx://attendees", false));
    }

    @Test
    public void registeringForTheEventOpensTheLockedItem() throws Exception {
        standIn(USERS, "[{'oid':'e1','name':'Harbour Expo','type':'public'}]");
        Event event = downloadedEvent("{'oid':'e1','name':'Harbour Expo'}", CONTENT);
        signInAs("ann");
        // The guide is started with the event passed in the com.pelnenix.activeEvent extra.
        EventGuideController guide = Robolectric.buildActivity(EventGuideController.class,
                new Intent(app, EventGuideController.class).putExtra("com.pelnenix.activeEvent", event)).setup().get();

        guide.navigateToLaunchItem("https://harbour.example/members", null);
        // Navigating to the locked item shows a register dialog; confirming it opens the item's
        // url and associates ann with e1.
        AlertDialog register = (AlertDialog) ShadowDialog.getLatestDialog();
        register.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> shadowOf(guide).peekNextStartedActivity() != null);
        assertEquals("https://harbour.example/members", shadowOf(guide).getNextStartedActivity().getDataString());
        waitFor(() -> User.getInstance().isAssociatedWithEvent("e1"));
    }

    @Test
    public void urlsAreTypedAndRewrittenForTheEvent() throws Exception {
        // The URL decides the type: tel, a .pdf path even with a query string, http, mailto, a
        // known nx path, and an unknown nx path that gives INVALID.
        assertEquals(NavigationType.TEL, NavigationType.typeForUrl("tel:+351210000000"));
        assertEquals(NavigationType.PDF, NavigationType.typeForUrl("https://harbour.example/map.pdf?v=2"));
        assertEquals(NavigationType.WEB, NavigationType.typeForUrl("http://harbour.example/"));
        assertEquals(NavigationType.EMAIL, NavigationType.typeForUrl("mailto:info@harbour.example"));
        assertEquals(NavigationType.ACTIVITY, NavigationType.typeForUrl("nx://home"));
        assertEquals(NavigationType.INVALID, NavigationType.typeForUrl("nx://nowhere"));

        // Detail types depend on the row: location l1 points to map m1, whose map_type is image.
        downloadedEvent("{'oid':'e1','name':'Harbour Expo'}", "{'locations':[{'oid':'l1','name':'Hall','map_oid':'m1'}],'maps':[{'oid':'m1','name':'Floor','map_type':'image'}]}");
        assertEquals(NavigationType.IMAGE_MAP_DETAIL, NavigationType.typeForUrl("nx://detail?tableName=locations&oid=l1"));
        assertEquals(NavigationType.MAP_DETAIL, NavigationType.typeForUrl("nx://detail?tableName=maps&oid=m1"));
        // A surveys detail is typed as SURVEY even though no row v1 exists.
        assertEquals(NavigationType.SURVEY, NavigationType.typeForUrl("nx://detail?tableName=surveys&oid=v1"));

        // strip removes the named query parameter and keeps the rest.
        assertEquals("nx://detail?oid=s1", NavigatorUrl.strip("nx://detail?oid=s1&context=menu", "context"));
        // An activities list filtered by tag is rewritten into the level-2 ScheduleByTopic list,
        // and tag_oid is kept.
        assertEquals("nx://multilevelList/?listName=ScheduleByTopic&listLevel=2&tag_oid=t1",
                NavigatorUrl.interceptScheduleRelatedUrl("nx://activities/?tag_oid=t1", Event.getSelectedEvent()));
    }
}
