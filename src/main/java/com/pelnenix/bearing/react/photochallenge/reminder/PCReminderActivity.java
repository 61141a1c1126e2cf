/*
 * Photo challenge reminder screen that runs the "PhotoChallengeReminder" React module and reacts
 * to its broadcasts through PCReminderReceiver by showing the rules, finishing, or opening the
 * camera. A photo taken with the camera is passed to PCSubmissionActivity, together with the name
 * and score extras this activity was started with. After that this screen closes.
 */
package com.pelnenix.bearing.react.photochallenge.reminder;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.pelnenix.bearing.client.util.BitmapTransformer;
import com.pelnenix.bearing.client.util.permissions.ManagedPermissionActivity;
import com.pelnenix.bearing.client.util.permissions.PermissionManager;
import com.pelnenix.bearing.game.RulesFragment;
import com.pelnenix.bearing.react.ReactActivity;
import com.pelnenix.bearing.react.ReactBroadcastReceiver;
import com.pelnenix.bearing.react.photochallenge.submission.PCSubmissionActivity;
import com.pelnenix.util.CameraHandler;

public class PCReminderActivity extends ReactActivity implements ManagedPermissionActivity {
    private PCReminderReceiver receiver;
    private PermissionManager permissionManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Created after super.onCreate but before onResume, which registers it through
        // getMessageReceiver.
        this.receiver = new PCReminderReceiver(this);
        showUpButton();
    }

    @Override
    protected String getModuleName() {
        return "PhotoChallengeReminder";
    }

    @Override
    protected ReactBroadcastReceiver getMessageReceiver() {
        return receiver;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 100 is the request code that launchCamera uses.
        if (requestCode == 100) {
            if (resultCode == Activity.RESULT_OK) {
                startActivity(getSubmissionActivityIntent(getImage(resultCode, data)));
            }
        }
        // Runs for any request code, so the reminder closes both after a cancelled capture and
        // once the submission screen has been started.
        if (resultCode == Activity.RESULT_OK || resultCode == Activity.RESULT_CANCELED) {
            finish();
        }
    }

    /**
     * Created lazily on first use and kept for the activity's lifetime, so permission results
     * reach the same manager that made the request.
     */
    @Override
    public PermissionManager getPermissionManager() {
        if (permissionManager == null) {
            permissionManager = new PermissionManager(this);
        }
        return permissionManager;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        getPermissionManager().onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    public void loadRules() {
        RulesFragment.loadRulesPageDetail(this);
    }

    /**
     * Nothing is started when CameraHandler resolves a null intent.
     */
    public void launchCamera() {
        CameraHandler.openCamera(this, new CameraHandler.CameraIntentListener() {
            @Override
            public void onIntentResolved(Intent cameraIntent) {
                if (cameraIntent != null) {
                    startActivityForResult(cameraIntent, 100);
                }
            }
        });
    }

    /**
     * If the result carries a data URI, that URI is resolved to a gallery file path and parsed
     * back into a Uri. Otherwise CameraHandler derives the image from the result.
     */
    private Uri getImage(int resultCode, Intent data) {
        if (data != null && data.getData() != null) {
            return Uri.parse(BitmapTransformer.getPathForGalleryImage(this, data.getData()));
        } else {
            return CameraHandler.handleActivityResult(this, resultCode, data);
        }
    }

    private Intent getSubmissionActivityIntent(Uri imageFile) {
        Intent submission = new Intent(this, PCSubmissionActivity.class);
        if (getIntent() != null) {
            submission.putExtra("name", getIntent().getStringExtra("name"));
            // The score defaults to 0 when the starting intent has no score extra.
            submission.putExtra("score", getIntent().getIntExtra("score", 0));
        }
        submission.putExtra("image", imageFile.getPath());
        return submission;
    }
}
