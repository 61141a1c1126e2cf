/*
 * Robolectric tests for posting to an event's activity feed. signedInToEvent loads one user and
 * one event into the StandInServer, downloads the event's content, signs in and starts recording
 * local broadcasts. postScreenFromSessionShareMenu then drives a session's share menu until
 * SocialPostActivity opens. The tests submit text or photo posts and check what the server stored,
 * the latest toast and the recorded broadcasts; addPhoto instead calls PhotoSharingHubHandler
 * directly and waits on its callback. The last test uses the view models alone and needs no
 * server.
 */
package com.pelnenix.bearing.client.socialsharing.handlers;

import android.Manifest;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.databinding.DataBindingUtil;
import android.net.Uri;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.EditText;
import android.widget.ListView;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.eventguide.detail.DetailActivity;
import com.pelnenix.bearing.client.global.service.HubError;
import com.pelnenix.bearing.client.model.CompassItem;
import com.pelnenix.bearing.client.model.SyncObject;
import com.pelnenix.bearing.client.navigation.access.IntentBuilder;
import com.pelnenix.bearing.client.socialsharing.views.SocialPostActivity;
import com.pelnenix.bearing.client.socialsharing.views.SocialPostActivityViewModel;
import com.pelnenix.bearing.client.socialsharing.views.SocialPostPhotoFragmentViewModel;
import com.pelnenix.bearing.databinding.SocialPostActivityBinding;
import com.pelnenix.bearing.databinding.SocialPostPhotoFragmentBinding;
import com.pelnenix.bearing.net.httpclient.HttpClientResultCallback;
import com.pelnenix.bearing.net.httpclient.HttpHeaders;
import com.pelnenix.bearing.testing.AppTest;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import standin.StandInServer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class SocialSharingTest extends AppTest {
    private static final String USERS = "[{'ident':'ann','email':'ann@mail.example','password':'pw','first_name':'Ann','last_name':'Lee'}]";
    private static final String EVENT = "{'oid':'e1','name':'Harbour Expo','features':['external_sharing'],'all_social_enabled':true}";
    /**
     * The hashtags setting, with its trailing space, is what the post box starts with, so text the
     * user types follows it after one space.
     */
    private static final String CONTENT = "{'activities':[{'oid':'s1','name':'Opening Keynote','start_datetime':'2031-05-12T09:30:00'}],"
            + "'event_settings':[{'oid':'es1','name':'hashtags','value':'#harbour '}]}";
    /**
     * Passed to addPhoto in the timeout test, where this handler call is expected to report
     * success.
     */
    private static final byte[] JPEG = {(byte) 0xFF, (byte) 0xD8, (byte) 0xFF, (byte) 0xE0, 0, 16, 'J', 'F', 'I', 'F'};

    /**
     * Each entry is a broadcast action, followed by ":" and the "trigger" extra when the intent
     * has one; tests compare the whole list, so both order and count matter.
     */
    private final List<String> broadcasts = new ArrayList<>();

    @After
    public void stopServer() {
        StandInServer.stop();
    }

    /**
     * Order matters: the server is set up before the download and sign-in that read from it, and
     * the receiver is registered only after sign-in, so only broadcasts sent later are recorded.
     */
    private StandInServer signedInToEvent() throws Exception {
        StandInServer server = standIn(USERS, "[" + EVENT + "]");
        downloadedEvent(EVENT, CONTENT);
        assertTrue(signIn("ann@mail.example", "pw", "e1"));
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // A photo post's player action is recorded as
                // "com.pelnenix.playerAction:ACTIVITY_FEED_POST_PHOTO", while the share action has
                // no trigger and stays bare.
                broadcasts.add(intent.getAction() + (intent.hasExtra("trigger") ? ":" + intent.getParcelableExtra("trigger") : ""));
            }
        };
        IntentFilter filter = new IntentFilter("com.pelnenix.socialPostShared");
        filter.addAction("com.pelnenix.playerAction");
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
        return server;
    }

    /** The post screen as the session's share menu opens it ("Post in the event feed"). */
    private SocialPostActivity postScreenFromSessionShareMenu() {
        Intent intent = new IntentBuilder().buildBaseActivityIntentFromNxUrl(app, "nx://detail?tableName=activities&oid=s1");
        DetailActivity detail = Robolectric.buildActivity(DetailActivity.class, intent).setup().get();
        // Selecting the share item on the detail's center fragment puts up a dialog fragment; the
        // pending transactions must run before findFragmentByTag can see it under "alertDialog".
        detail.getSupportFragmentManager().findFragmentByTag("centerFragment").onOptionsItemSelected(new org.robolectric.fakes.RoboMenuItem(R.id.action_share));
        detail.getSupportFragmentManager().executePendingTransactions();
        android.support.v4.app.DialogFragment menu = (android.support.v4.app.DialogFragment) detail.getSupportFragmentManager().findFragmentByTag("alertDialog");
        ListView list = ((android.support.v7.app.AlertDialog) menu.getDialog()).getListView();
        // Item 0 of the dialog's list is the feed post entry; clicking it starts
        // SocialPostActivity instead of opening it in place, so the started intent is read back
        // and used to build the real screen.
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        Intent post = shadowOf(detail).getNextStartedActivity();
        assertEquals(SocialPostActivity.class.getName(), post.getComponent().getClassName());
        return Robolectric.buildActivity(SocialPostActivity.class, post).setup().get();
    }

    @Test
    public void aTextPostFromASessionIsSharedWithItsHashtags() throws Exception {
        StandInServer server = signedInToEvent();
        SocialPostActivity post = postScreenFromSessionShareMenu();
        EditText text = (EditText) post.findViewById(R.id.social_post_edit_box);
        // Idles the main looper so the hashtag prefill reaches the edit box before it is read.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals("#harbour ", text.getText().toString());
        text.append("Full hall this morning");
        shadowOf(android.os.Looper.getMainLooper()).idle();
        // The counter shows what is left of 140: "#harbour " is 9 characters and the typed text
        // 22, so 140 - 31 = 109.
        assertEquals(String.valueOf(140 - "#harbour Full hall this morning".length()), charCount(post));

        submit(post).performClick();
        // The screen finishes as soon as submit is clicked, before the server has the share, which
        // is why the stored share and the toast are then polled for.
        assertTrue(post.isFinishing());
        waitFor(() -> !server.collection("ann", "client/v3/user/events/e1/shares").isEmpty()
                && "Your post is in the activity feed.".equals(ShadowToast.getTextOfLatestToast()));
        JSONObject share = server.collection("ann", "client/v3/user/events/e1/shares").get(0);
        assertEquals("#harbour Full hall this morning", share.getString("message"));
        // The share carries the session's oid, taken from the detail screen the share menu was
        // opened from.
        assertEquals("s1", share.getString("entity_record_oid"));
        // A text post sends only the share action and no player action.
        assertEquals(Arrays.asList("com.pelnenix.socialPostShared"), broadcasts);
    }

    @Test
    public void aPhotoPostUploadsThePhotoTheUserChose() throws Exception {
        StandInServer server = signedInToEvent();
        File photo = File.createTempFile("quay", ".jpg");
        // Writes a decodable 64x48 image so the preview can be checked by its bitmap width.
        javax.imageio.ImageIO.write(new java.awt.image.BufferedImage(64, 48, java.awt.image.BufferedImage.TYPE_INT_RGB), "jpg", photo);
        SocialPostActivity post = postScreenFromSessionShareMenu();
        // Storage permission is granted before the choose button is clicked, so the chooser can
        // start without a permission prompt.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        SocialPostPhotoFragmentBinding photoPart = DataBindingUtil.findBinding(post.findViewById(R.id.social_post_photo_fragment));
        shadowOf(android.os.Looper.getMainLooper()).idle();
        photoPart.socialPostChoosePhoto.performClick();
        Intent chooser = shadowOf(post).getNextStartedActivityForResult().intent;
        // Answers the chooser as if the user picked the temp file, handing its file URI back to
        // the activity.
        shadowOf(post).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(android.view.View.VISIBLE, photoPart.socialPostRemovePhoto.getVisibility());
        assertEquals(64, ((android.graphics.drawable.BitmapDrawable) photoPart.socialPostPhoto.getDrawable()).getBitmap().getWidth());

        submit(post).performClick();
        // The second broadcast, the player action, marks the upload as finished, so waiting for
        // two entries makes the server reads below safe.
        waitFor(() -> broadcasts.size() == 2);
        JSONObject stored = server.collection("ann", "client/v3/user/events/e1/photos").get(0);
        assertEquals("s1", stored.getString("entity_oid"));
        // The caption is the untouched prefill, because no text was typed in this test.
        assertEquals("#harbour ", stored.getString("caption"));
        // The server must hold the chosen file byte for byte, saved under the oid of the stored
        // photo record.
        assertArrayEquals(Files.readAllBytes(photo.toPath()), server.file("photos/e1/" + stored.getString("oid") + ".jpg"));
        assertEquals(Arrays.asList("com.pelnenix.socialPostShared", "com.pelnenix.playerAction:ACTIVITY_FEED_POST_PHOTO"), broadcasts);
        CompassItem item = SyncObject.findFirstByCriteria(CompassItem.class, "item_type = ?", "photo");
        // The local CompassItem keeps the original file path as its attachment path.
        assertEquals(photo.getPath(), item.getAttachmentPath());
    }

    /** Adds the photo through a handler; what the callback heard (the error, or null for success). */
    private static HubError[] addPhoto(PhotoSharingHubHandler handler, byte[] bytes) throws Exception {
        File photo = File.createTempFile("photo", ".img");
        Files.write(photo.toPath(), bytes);
        CompassItem item = new CompassItem();
        item.put("entity_table_name", "activities");
        item.put("entity_record_oid", "s1");
        item.put("attachment_path", photo.getPath());
        // The outer array lets the anonymous callback write a result; the inner array tells "no
        // answer yet" (null) apart from success ({null}) and failure ({error}).
        final HubError[][] heard = new HubError[1][];
        handler.add(item, new HttpClientResultCallback() {
            public void didStartRequest() {
            }

            public void didFinishRequest(int statusCode, HttpHeaders headers, Object result) {
                heard[0] = new HubError[]{null};
            }

            public void didFinishWithError(HubError error) {
                heard[0] = new HubError[]{error};
            }
        }, null);
        // The handler reports asynchronously, so this polls until one of the callbacks has run.
        waitFor(() -> heard[0] != null);
        return heard[0];
    }

    @Test
    public void aPhotoThatNeverBecomesAJpegEndsInAnUploadTimeout() throws Exception {
        StandInServer server = signedInToEvent();
        // A fresh handler with the JPEG bytes succeeds, so the first slot holds null.
        assertEquals(null, addPhoto(new PhotoSharingHubHandler(), JPEG)[0]);

        PhotoSharingHubHandler polledOut = new PhotoSharingHubHandler();
        // attempts is set on the second handler before add is called.
        polledOut.attempts = 6;
        byte[] png = {(byte) 0x89, 'P', 'N', 'G', 13, 10, 26, 10};
        // With the bytes in png, the error the callback hears must carry IMAGE_UPLOAD_TIMEOUT.
        assertEquals(HubError.HubErrorCode.IMAGE_UPLOAD_TIMEOUT, addPhoto(polledOut, png)[0].getStatusCode());
        // Both add calls stored a photo record, the failed one included, so the collection holds
        // two.
        assertEquals(2, server.collection("ann", "client/v3/user/events/e1/photos").size());
    }

    @Test
    public void aPostWithTheStandInStoppedIsOnlyPending() throws Exception {
        signedInToEvent();
        SocialPostActivity post = postScreenFromSessionShareMenu();
        // The server is stopped after the post screen is built, so only the submit finds it gone.
        StandInServer.stop();
        submit(post).performClick();
        waitFor(() -> "Your post is on its way…".equals(ShadowToast.getTextOfLatestToast()));
        // Runs about 3 seconds of main-looper time (300 steps of 10 ms) to show the pending toast
        // is not replaced later.
        for (int i = 0; i < 300; i++) {
            shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(10));
        }
        assertEquals("Your post is on its way…", ShadowToast.getTextOfLatestToast());
        assertTrue(broadcasts.isEmpty());
        // The share is kept locally as a CompassItem of type "share" even though it never reached
        // the server.
        assertNotNull(SyncObject.findFirstByCriteria(CompassItem.class, "item_type = ?", "share"));
    }

    @Test
    public void aPostNeedsTextOrAPhotoAndNoMoreTextThanTheLimit() {
        // A character limit of 10 keeps the boundary cases short.
        SocialPostActivityViewModel post = new SocialPostActivityViewModel(10);
        post.setText("");
        assertFalse(post.isSubmitButtonEnabled());
        SocialPostPhotoFragmentViewModel photo = new SocialPostPhotoFragmentViewModel();
        photo.setPhoto(Uri.parse("/sdcard/quay.jpg"));
        post.setFragmentViewModel(photo);
        // A photo alone is enough to enable submit, and it makes the shared item a PHOTO share.
        assertTrue(post.isSubmitButtonEnabled());
        assertEquals(CompassItem.ShareType.PHOTO, post.getSharedItem().getShareType());
        post.setText("0123456789");
        // Exactly 10 characters is still within the limit and keeps the normal count color.
        assertEquals(R.color.cc_medium_dark_grey, post.getCharCountTextColor());
        post.setText("0123456789!");
        // One character over the limit gives a count of -1, the red count color, a disabled submit
        // and the disabled background.
        assertEquals(-1, post.getCharCount());
        assertEquals(R.color.cc_error_red, post.getCharCountTextColor());
        assertFalse(post.isSubmitButtonEnabled());
        assertEquals(R.color.session_detail_checkin_disabled, post.getSubmitButtonBackgroundColor());
    }

    private static SocialPostActivityBinding binding(Activity post) {
        // The activity's binding is reached through the edit box; submit and charCount both read
        // their views from it.
        return DataBindingUtil.findBinding(post.findViewById(R.id.social_post_edit_box));
    }

    private static android.widget.Button submit(Activity post) {
        return binding(post).socialPostSubmit;
    }

    private static String charCount(Activity post) {
        return binding(post).socialPostCharCount.getText().toString();
    }
}
