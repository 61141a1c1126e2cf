/*
 * Checks the myAccount panel inside EventDirectoryController against a StandInServer with one user
 * and no events. Signed out, the panel lists Events and Log In and hides its header. Signed in, it
 * shows the user's name and account rows, opens the account settings web page with the access
 * token, and uploads a picked photo as the avatar. rows() reads item titles from the adapter, and
 * tap() clicks the row with a given title.
 */
package com.pelnenix.bearing.client.eventdirectory.controller;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.account.AuthenticationController;
import com.pelnenix.bearing.client.global.controller.MyAccountController;
import com.pelnenix.bearing.client.model.User;
import com.pelnenix.bearing.testing.AppTest;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import standin.StandInServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class MyAccountFragmentTest extends AppTest {
    private StandInServer server;
    private EventDirectoryController directory;

    @Before
    public void directory() throws Exception {
        server = standIn("[{'ident':'ann','email':'ann@mail.example','password':'pw','first_name':'Ann','last_name':'Lee'}]", "[]");
        directory = Robolectric.buildActivity(EventDirectoryController.class).setup().get();
    }

    private MyAccountFragment panel() {
        // Looked up by tag on each call rather than stored.
        return (MyAccountFragment) directory.getSupportFragmentManager().findFragmentByTag("myAccount");
    }

    private List<String> rows() {
        ListView list = panel().getListView();
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            titles.add(((MyAccountFragment.MyAccountItem) list.getAdapter().getItem(i)).title);
        }
        return titles;
    }

    private void tap(String title) {
        ListView list = panel().getListView();
        // The title must be listed; its index is passed as both position and id.
        int row = rows().indexOf(title);
        list.performItemClick(list.getAdapter().getView(row, null, list), row, row);
    }

    @Test
    public void signedOutThePanelOffersToLogIn() {
        assertEquals(java.util.Arrays.asList("Events", "Log In"), rows());
        assertEquals(View.GONE, panel().getView().findViewById(R.id.cc_myaccount_header).getVisibility());
        tap("Log In");
        // Log In starts the login page for a result.
        Intent login = shadowOf(directory).getNextStartedActivityForResult().intent;
        assertEquals(AuthenticationController.class.getName(), login.getComponent().getClassName());
    }

    @Test
    public void signedInThePanelShowsTheUserAndOpensTheAccountPage() throws Exception {
        assertTrue(signIn("ann@mail.example", "pw", null));
        User.getInstance().update();
        // The header title fills in once the profile refresh has brought back the user's name.
        waitFor(() -> "Ann Lee".equals(((TextView) panel().getView().findViewById(R.id.cc_my_account_header_title)).getText().toString()));
        assertEquals(java.util.Arrays.asList("Events", "Account Settings", "Edit Profile", "Edit Profile Photo", "Log Out"), rows());

        tap("Account Settings");
        Intent account = shadowOf(directory).getNextStartedActivity();
        MyAccountController page = Robolectric.buildActivity(MyAccountController.class, account).setup().get();
        WebView web = page.getWebView();
        String url = shadowOf(web).getLastLoadedUrl();
        // The URL must start with the edit page, the current access token and a redirect_uri.
        assertTrue(url, url.startsWith("http://127.0.0.1:8089/accounts/user/edit?app_view=true&access_token=" + User.getInstance().getAccessToken() + "&redirect_uri="));
        // Splitting on access_token gives one more part than it has occurrences, e.g.
        // "a?access_token=x&r=y" splits into 2 parts, so 1 means the token appears once.
        assertEquals(1, url.split("access_token").length - 1);
        assertEquals("Account Settings", page.getTitle());
        // The app-scheme done URL is intercepted and finishes the page.
        assertTrue(page.shouldInterceptUrl("bearingapp://nxwebviewdone?saved=1"));
        assertTrue(page.isFinishing());
    }

    @Test
    public void aNewPhotoIsUploadedAsTheUsersAvatar() throws Exception {
        assertTrue(signIn("ann@mail.example", "pw", null));
        User.getInstance().update();
        waitFor(() -> User.getInstance().hasProfileInfo());
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        tap("Edit Profile Photo");
        // Edit Profile Photo starts a chooser for a result.
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(directory).getNextStartedActivityForResult().intent.getAction());

        File photo = new File(app.getCacheDir(), "me.jpg");
        try (FileOutputStream out = new FileOutputStream(photo)) {
            // A 20×20 JPEG written to the cache directory serves as the picked photo.
            Bitmap.createBitmap(20, 20, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        // The pick result is delivered straight to the panel with request code 11 and the photo's
        // file URI.
        panel().onActivityResult(11, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
        // The upload is done when the user's icon URL ends in the server's avatar path for ann,
        // and the server holds the file.
        waitFor(() -> User.getInstance().getUserIconUrl().endsWith("/s3/avatars/ann.jpg"));
        assertNotNull(server.file("avatars/ann.jpg"));
    }
}
