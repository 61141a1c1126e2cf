/*
 * Tests the camera helper's permission step, the chooser it builds, and how it turns an activity
 * result into a picture uri. A minimal FragmentActivity supplies the PermissionManager that
 * openCamera asks for storage permission. The test then answers through that manager's
 * onRequestPermissionsResult, after which the listener receives the chooser, or null when
 * permission is denied. handleActivityResult then gives the pending capture's output file, a
 * picked document's own uri, or null for a cancelled or empty answer.
 */
package com.pelnenix.util;

import android.Manifest;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.app.FragmentActivity;

import com.pelnenix.bearing.client.util.permissions.ManagedPermissionActivity;
import com.pelnenix.bearing.client.util.permissions.PermissionManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class CameraHandlerTest {

    public static class PermissionActivity extends FragmentActivity implements ManagedPermissionActivity {
        /**
         * One manager per activity: openCamera reaches it through getPermissionManager, and the
         * tests call it directly to answer the request.
         */
        final PermissionManager manager = new PermissionManager(this);

        @Override
        public PermissionManager getPermissionManager() {
            return manager;
        }
    }

    /**
     * Instance field, fresh for each test since JUnit builds a new test object per test method.
     */
    private final List<Intent> resolved = new ArrayList<>();

    private PermissionActivity openCamera() {
        PermissionActivity activity = Robolectric.buildActivity(PermissionActivity.class).setup().get();
        CameraHandler.openCamera(activity, new CameraHandler.CameraIntentListener() {
            @Override
            public void onIntentResolved(Intent intent) {
                resolved.add(intent);
            }
        });
        // openCamera asks for permission first instead of resolving the intent at once; the
        // permission requested first is WRITE_EXTERNAL_STORAGE.
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        return activity;
    }

    @Test
    public void aGrantedPermissionGivesTheChooserAndTheTakenPictureComesBack() {
        // Registers a camera activity that answers ACTION_IMAGE_CAPTURE in the DEFAULT category,
        // so the capture intent resolves and the chooser offers it.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(new ComponentName("camera.app", "camera.app.Capture"));
        IntentFilter captureFilter = new IntentFilter(MediaStore.ACTION_IMAGE_CAPTURE);
        captureFilter.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(new ComponentName("camera.app", "camera.app.Capture"), captureFilter);
        PermissionActivity activity = openCamera();
        // Granting the permission makes the helper build the chooser and pass it to the listener.
        activity.manager.onRequestPermissionsResult(34, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[]{PackageManager.PERMISSION_GRANTED});

        Intent chooser = resolved.get(0);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent open = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, open.getAction());
        assertEquals("image/*", open.getType());
        // The capture intent is offered as an initial intent, next to the document picker, and
        // writes to a file under the public Pictures directory.
        Intent capture = (Intent) chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS)[0];
        Uri target = capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        assertTrue(target.getPath().startsWith(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).getPath()));

        // The camera app returns no data: the picture is the file it was asked to write.
        Uri picture = CameraHandler.handleActivityResult(activity, Activity.RESULT_OK, null);
        // With no result data, the pending capture's output file is returned as the picture.
        assertEquals(new File(target.getPath()).getPath(), picture.getPath());
        // The returned file is announced to the media scanner by broadcast.
        assertEquals(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().get(0).getAction());
        // A picked document comes back as its own uri; a cancelled pick gives nothing.
        Uri document = Uri.parse("content://media/external/images/7");
        assertEquals(document, CameraHandler.handleActivityResult(activity, Activity.RESULT_OK, new Intent().setData(document)));
        assertNull(CameraHandler.handleActivityResult(activity, Activity.RESULT_CANCELED, null));
    }

    @Test
    public void withNoCameraAppTheChooserOffersDocumentsOnly() {
        PermissionActivity activity = openCamera();
        activity.manager.onRequestPermissionsResult(34, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[]{PackageManager.PERMISSION_GRANTED});
        // With no camera activity registered, the chooser has no initial intents and offers only
        // the document picker.
        assertEquals(0, resolved.get(0).getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS).length);
        // an answer with no document, and no capture pending, gives nothing
        assertNull(CameraHandler.handleActivityResult(activity, Activity.RESULT_OK, new Intent()));
    }

    @Test
    public void aDeniedPermissionGivesNoIntent() {
        PermissionActivity activity = openCamera();
        activity.manager.onRequestPermissionsResult(34, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[]{PackageManager.PERMISSION_DENIED});
        // On denial the listener is still called once, with null.
        assertEquals(1, resolved.size());
        assertNull(resolved.get(0));
    }
}
