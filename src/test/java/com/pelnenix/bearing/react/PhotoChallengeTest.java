/*
 * Tests the photo challenge from end to end across the app's screens. It is opened from the
 * achievements list of the game guide, runs in the reminder activity with its React fragment, and
 * ends in the submission screen, which shows the score and the picture. The React application is
 * not started, so the reminder module's calls (load rules, launch camera, finish) go through a
 * PCReminderModule built directly on a ReactApplicationContext. Their effects are read from the
 * intents the activities start after the main looper is idled. The second test checks that the
 * module's finish reaches the reminder only while it is resumed, and that recreating the reminder
 * leaves a single fragment.
 */
package com.pelnenix.bearing.react;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.TextView;

import com.facebook.react.bridge.ReactApplicationContext;
import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.navigation.access.IntentBuilder;
import com.pelnenix.bearing.game.MyProgressFragment;
import com.pelnenix.bearing.react.photochallenge.reminder.PCReminderActivity;
import com.pelnenix.bearing.react.photochallenge.reminder.PCReminderModule;
import com.pelnenix.bearing.react.photochallenge.submission.PCSubmissionActivity;
import com.pelnenix.bearing.testing.AppTest;
import com.pelnenix.bearing.widget.GuideActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class PhotoChallengeTest extends AppTest {

    /** The photo challenge as its achievements list entry opens it. */
    private Intent photoChallengeFromTheAchievements() throws Exception {
        GuideActivity guide = Robolectric.buildActivity(GuideActivity.class, new IntentBuilder().buildBaseActivityIntentFromNxUrl(app, "nx://game")).setup().get();
        MyProgressFragment progress = null;
        // Keeps the last MyProgressFragment among the child fragments; if there is none, progress
        // stays null and the next line throws a NullPointerException.
        for (android.support.v4.app.Fragment page : guide.getSupportFragmentManager().findFragmentByTag("centerFragment").getChildFragmentManager().getFragments()) {
            progress = page instanceof MyProgressFragment ? (MyProgressFragment) page : progress;
        }
        ExpandableListView list = (ExpandableListView) progress.getView().findViewById(R.id.my_progress_list);
        // The list's adapter fills in later, so the looper is pumped until group 0 holds its one
        // achievement.
        waitFor(() -> list.getExpandableListAdapter().getChildrenCount(0) == 1);
        // Child view built with no convertView, as the list builds it; clicking the name starts
        // the challenge from the guide.
        TextView entry = (TextView) list.getExpandableListAdapter().getChildView(0, 0, true, null, list).findViewById(R.id.my_progress_achievement_name);
        assertEquals("Take a photo!", entry.getText().toString());
        entry.performClick();
        // The started intent is returned rather than followed, leaving the caller to build the
        // activity it names.
        return shadowOf(guide).getNextStartedActivity();
    }

    @Test
    public void thePhotoChallengeRunsItsModulesCallsAndSubmitsThePicture() throws Exception {
        downloadedEvent("{'oid':'e1','name':'Harbour Expo'}", "{}");
        // Static flag, so each test sets it before building a ReactActivity; with it false the
        // React application is not started.
        ReactActivity.startReactApplication = false;
        Intent start = photoChallengeFromTheAchievements();
        assertEquals(PCReminderActivity.class.getName(), start.getComponent().getClassName());
        ActivityController<PCReminderActivity> controller = Robolectric.buildActivity(PCReminderActivity.class, start).setup();
        PCReminderActivity reminder = controller.get();
        // The reminder hosts its React screen as a fragment under this tag.
        assertNotNull(reminder.getSupportFragmentManager().findFragmentByTag("react_fragment_PhotoChallengeReminder"));
        PCReminderModule module = new PCReminderModule(new ReactApplicationContext(app));

        // loadRules opens the rules tab of the game guide; the activity is started only once the
        // main looper runs, hence the idle.
        module.loadRules();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals("nx://game?tab=rules", shadowOf(reminder).getNextStartedActivity().getDataString());

        // Storage permission granted beforehand, so launchCamera does not stop at a permission
        // request.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        module.launchCamera();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        // A real 32 by 32 JPEG, so the submission screen can decode it into a drawable, which is
        // checked at the end.
        File picture = File.createTempFile("challenge", ".jpg");
        javax.imageio.ImageIO.write(new java.awt.image.BufferedImage(32, 32, java.awt.image.BufferedImage.TYPE_INT_RGB), "jpg", picture);
        // Answers the camera request with the picture's file uri as the result data.
        shadowOf(reminder).receiveResult(shadowOf(reminder).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                new Intent().setData(Uri.fromFile(picture)));
        // With a picture returned, the reminder starts the submission, passing the achievement's
        // name, its score of 8 and the file path, and then finishes.
        Intent submission = shadowOf(reminder).getNextStartedActivity();
        assertEquals(PCSubmissionActivity.class.getName(), submission.getComponent().getClassName());
        assertEquals("Take a photo!", submission.getStringExtra("name"));
        assertEquals(8, submission.getIntExtra("score", 0));
        assertEquals(picture.getPath(), submission.getStringExtra("image"));
        assertTrue(reminder.isFinishing());
        PCSubmissionActivity submit = Robolectric.buildActivity(PCSubmissionActivity.class, submission).setup().get();
        // The score of 8 is shown as "8 points".
        assertEquals("8 points", ((TextView) submit.findViewById(R.id.pc_submission_score)).getText().toString());
        assertNotNull(((ImageView) submit.findViewById(R.id.pc_submission_photo)).getDrawable());
    }

    @Test
    public void theReminderListensOnlyWhileResumedAndKeepsOneFragment() throws Exception {
        downloadedEvent("{'oid':'e1','name':'Harbour Expo'}", "{}");
        ReactActivity.startReactApplication = false;
        // Built directly with the name and score extras, without going through the achievements
        // list.
        ActivityController<PCReminderActivity> controller = Robolectric.buildActivity(PCReminderActivity.class,
                new Intent(app, PCReminderActivity.class).putExtra("name", "Take a photo!").putExtra("score", 8)).setup();
        PCReminderModule module = new PCReminderModule(new ReactApplicationContext(app));
        // While paused, the module's finish has no effect: the reminder is not finishing after the
        // looper runs.
        controller.pause();
        module.finish();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertTrue(!controller.get().isFinishing());

        // After recreation the fragment manager holds exactly one fragment, so the recreated
        // reminder does not add a second React fragment.
        controller.recreate().resume();
        assertEquals(1, controller.get().getSupportFragmentManager().getFragments().size());
        // Once resumed, the same finish call does finish the activity.
        module.finish();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertTrue(controller.get().isFinishing());
    }
}
