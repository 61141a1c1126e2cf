/*
 * Drives sign-in, sign-out, profile refresh and the inactivity timeout against a StandInServer
 * seeded with one user and an event ev1 whose inactive limit is 60 seconds. Login tests open
 * AuthenticationController with a login action and a follow-up URL, then hand its WebView client
 * the app-scheme redirect that carries a code. Other tests sign in through AppTest's signIn
 * helper. Results are read from AuthenticationHelper and the User singleton.
 */
package com.pelnenix.bearing.client.account;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.WebView;

import com.pelnenix.bearing.client.eventdirectory.controller.EventDirectoryController;
import com.pelnenix.bearing.client.global.helper.PreferencesHelper;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.model.User;
import com.pelnenix.bearing.testing.AppTest;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.util.concurrent.atomic.AtomicInteger;

import standin.StandInServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class AuthenticationTest extends AppTest {
    /**
     * Kept so tests can fetch ev1's JSON and change the user on the server between refreshes.
     */
    private StandInServer server;

    @Before
    public void users() throws Exception {
        server = standIn("[{'ident':'ann','email':'ann@mail.example','password':'pw','first_name':'Ann','last_name':'Lee'}]",
                "[{'oid':'ev1','name':'Expo','inactive_limit_seconds':60,'content':{'tables':{}}}]");
    }

    private ActivityController<AuthenticationController> loginPage() {
        // The nx_url_to_open_next extra should come back unchanged in the result intent after a
        // successful login.
        Intent login = new Intent(app, AuthenticationController.class).putExtra("auth_action", "login").putExtra("nx_url_to_open_next", "nx://home");
        return Robolectric.buildActivity(AuthenticationController.class, login).setup();
    }

    /**
     * Asserts that the WebView client intercepts the redirect (returns true) instead of loading
     * it. It then waits for the page to finish, which it does once it has handled the code.
     */
    private void followRedirect(AuthenticationController page, String redirect) throws Exception {
        WebView web = page.getWebView();
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, redirect));
        waitFor(page::isFinishing);
    }

    @Test
    public void theLoginPageSignsTheUserInWithTheCodeItIsRedirectedWith() throws Exception {
        AuthenticationController page = loginPage().get();
        // The first page loaded is the server's authorize endpoint, whose redirect_uri points back
        // at the app scheme.
        assertTrue(shadowOf(page.getWebView()).getLastLoadedUrl().startsWith("http://127.0.0.1:8089/accounts/oauth/event_site/authorize?redirect_uri=bearingapp"));
        // signInRedirect builds the redirect URL carrying a code for these credentials; a null
        // event asks for an app-wide sign-in.
        followRedirect(page, signInRedirect("ann@mail.example", "pw", null));

        assertEquals(Activity.RESULT_OK, shadowOf(page).getResultCode());
        assertEquals("nx://home", shadowOf(page).getResultIntent().getStringExtra("nx_url_to_open_next"));
        assertTrue(AuthenticationHelper.isAuthenticated());
        assertTrue(User.getInstance().isAuthenticatedAsAppUser());
        assertEquals("Ann Lee", User.getInstance().displayName());
        assertEquals("ann@mail.example", User.getInstance().getEmail());
    }

    @Test
    public void aWrongCodeLeavesTheUserSignedOut() throws Exception {
        AuthenticationController page = loginPage().get();
        followRedirect(page, "bearingapp://authenticate?response_type=code&code=wrong");
        // A code the server does not recognise ends the page with RESULT_CANCELED.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(page).getResultCode());
        assertFalse(AuthenticationHelper.isAuthenticated());
        // With a wrong password no redirect is produced at all.
        assertNull(signInRedirect("ann@mail.example", "not her password", null));
    }

    @Test
    public void anEventSignInIsLimitedToTheEvent() throws Exception {
        Event event = Event.fromJSON(server.event("ev1"));
        event.save();
        Event.setSelectedEvent(event);
        // Passing ev1 gives a profile scoped to that event, so the user is authenticated without
        // being an app user.
        assertTrue(signIn("ann@mail.example", "pw", "ev1"));
        assertTrue(User.getInstance().hasProfileForEvent("ev1"));
        assertFalse(User.getInstance().isAuthenticatedAsAppUser());
        assertTrue(AuthenticationHelper.isAuthenticated());
        // Clearing the selected event ends authentication, because the sign-in covered only ev1.
        Event.setSelectedEvent((Event) null);
        assertFalse(AuthenticationHelper.isAuthenticated());
    }

    @Test
    public void aRefreshBroadcastsOnlyWhenTheUserChanged() throws Exception {
        assertTrue(signIn("ann@mail.example", "pw", null));
        final AtomicInteger updates = new AtomicInteger();
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                updates.incrementAndGet();
            }
        }, new IntentFilter("com.pelnenix.userUpdated"));
        // Changing the first name on the server makes the next update differ from the stored user,
        // so exactly one broadcast is expected.
        server.updateUser("ann", new JSONObject(q("{'first_name':'Annie'}")));
        User.getInstance().update();
        waitFor(() -> updates.get() == 1);
        assertEquals("Annie Lee", User.getInstance().displayName());

        // A second update with nothing changed. After it finishes, the 200 ms sleep gives any late
        // broadcast time to arrive before checking that the count is still 1.
        User.getInstance().update();
        waitFor(() -> !User.getInstance().isUpdating());
        Thread.sleep(200);
        assertEquals(1, updates.get());
    }

    @Test
    public void loggingOutClearsTheUserAndTellsTheDelegate() throws Exception {
        assertTrue(signIn("ann@mail.example", "pw", null));
        // A one-element array lets the delegate lambda record that logOut finished.
        final boolean[] finished = {false};
        EventDirectoryController activity = Robolectric.buildActivity(EventDirectoryController.class).setup().get();
        AuthenticationHelper.logOut(activity, () -> finished[0] = true);
        waitFor(() -> finished[0]);
        assertFalse(AuthenticationHelper.isAuthenticated());
        // After logout the email reads as an empty string rather than null.
        assertEquals("", User.getInstance().getEmail());
    }

    @Test
    public void aUserAwayPastTheEventsLimitIsSentBackToTheLoginPage() throws Exception {
        Event event = Event.fromJSON(server.event("ev1"));
        event.save();
        Event.setSelectedEvent(event);
        assertTrue(signIn("ann@mail.example", "pw", "ev1"));
        EventDirectoryController activity = Robolectric.buildActivity(EventDirectoryController.class).setup().get();

        // Away 30 seconds is under ev1's 60-second limit, so no activity is started.
        PreferencesHelper.setInactivityTimestampForEvent("ev1", System.currentTimeMillis() - 30000);
        AuthenticationHelper.checkUserInactivity(activity);
        assertNull(shadowOf(activity).getNextStartedActivity());

        // Away 120 seconds exceeds the 60-second limit. The login page is started with
        // inactivityTimeout set, and the stored timestamp is reset to 0.
        PreferencesHelper.setInactivityTimestampForEvent("ev1", System.currentTimeMillis() - 120000);
        AuthenticationHelper.checkUserInactivity(activity);
        Intent login = shadowOf(activity).getNextStartedActivity();
        assertEquals(AuthenticationController.class.getName(), login.getComponent().getClassName());
        assertTrue(login.getBooleanExtra("inactivityTimeout", false));
        assertEquals(0, PreferencesHelper.getInactivityTimestampForEvent("ev1"));
    }
}
