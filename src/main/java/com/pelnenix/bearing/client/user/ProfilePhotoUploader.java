/*
 * Uploads a chosen image as the user's avatar and reports the outcome by local broadcast to
 * whichever activity registered. An activity calls register before uploading and unregister when
 * done; uploadPhotoForResult scales and JPEG-encodes the picture, posts it with the access token,
 * refreshes the user on success and broadcasts the result. The receiver then dismisses the spinner
 * and shows a toast. The spinner and receiver are held per instance, so one instance serves one
 * activity at a time.
 */
package com.pelnenix.bearing.client.user;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.net.Uri;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.Toast;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.eventguide.dialog.ThemedProgressDialogFragment;
import com.pelnenix.bearing.client.global.service.CompassUriBuilder;
import com.pelnenix.bearing.client.global.service.HubError;
import com.pelnenix.bearing.client.model.User;
import com.pelnenix.bearing.client.util.BitmapTransformer;
import com.pelnenix.bearing.net.httpclient.CompassHttpClient;
import com.pelnenix.bearing.net.httpclient.HttpClientResultCallback;
import com.pelnenix.bearing.net.httpclient.HttpHeaders;

import java.io.ByteArrayOutputStream;

/**
 * Uploads a new profile photo. While it uploads a spinner shows; the activity that registered is
 * told the outcome (a toast, and the spinner goes), and the user is fetched again for the new
 * avatar.
 */
public class ProfilePhotoUploader {
    /**
     * Action of the local broadcast that carries the boolean "uploaded" extra from finished to the
     * receiver.
     */
    private static final String ACTION_UPLOADED = "com.pelnenix.profilePhotoUploaded";

    private BroadcastReceiver receiver;
    private DialogFragment progress;

    /**
     * The receiver shows its toast on this activity, so pair each register with an unregister from
     * the same activity.
     */
    public void register(final Activity activity) {
        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (progress != null) {
                    progress.dismissAllowingStateLoss();
                }
                boolean uploaded = intent.getBooleanExtra("uploaded", false);
                Toast.makeText(activity, uploaded ? R.string.profile_photo_uploaded_toast : R.string.profile_photo_upload_failed_toast, Toast.LENGTH_SHORT).show();
            }
        };
        LocalBroadcastManager.getInstance(activity).registerReceiver(receiver, new IntentFilter(ACTION_UPLOADED));
    }

    public void unregister(Activity activity) {
        if (receiver != null) {
            LocalBroadcastManager.getInstance(activity).unregisterReceiver(receiver);
            receiver = null;
        }
    }

    /**
     * Starts uploading the photo and returns the spinner to show while it uploads.
     */
    public DialogFragment uploadPhotoForResult(Uri photo, FragmentActivity activity) {
        ThemedProgressDialogFragment dialog = new ThemedProgressDialogFragment();
        dialog.setType(ThemedProgressDialogFragment.Type.APP_LEVEL);
        progress = dialog;
        Bitmap bitmap = photo != null ? BitmapTransformer.getSizedBitmap(BitmapTransformer.getPathForGalleryImage(activity, photo)) : null;
        // A null photo, a path that can't be found or a file that doesn't decode all end here: the
        // failure is broadcast at once and no request is made, but the spinner is still returned,
        // and it is the one the receiver dismisses.
        if (bitmap == null) {
            finished(false);
            return dialog;
        }
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
        String url = new CompassUriBuilder(CompassUriBuilder.UrlType.V3_USER_AVATAR_URL).appendAccessToken().toString();
        CompassHttpClient.getInstance().uploadJpeg(url, jpeg.toByteArray(), null, new HttpClientResultCallback() {
            @Override
            public void didStartRequest() {
            }

            @Override
            public void didFinishRequest(int statusCode, HttpHeaders headers, Object result) {
                // Any 2xx status counts: 204 / 100 is 2, while 302 gives 3 and fails.
                boolean uploaded = statusCode / 100 == 2;
                if (uploaded) {
                    // Refreshing before the broadcast means the user data holds the new avatar by
                    // the time the activity hears of success.
                    User.getInstance().updateSynchronously();
                }
                finished(uploaded);
            }

            @Override
            public void didFinishWithError(HubError error) {
                finished(false);
            }
        });
        return dialog;
    }

    private static void finished(boolean uploaded) {
        LocalBroadcastManager.getInstance(ApplicationDelegate.getContext()).sendBroadcast(new Intent(ACTION_UPLOADED).putExtra("uploaded", uploaded));
    }
}
