/*
 * Builds the intents that let the user take a photo or pick an image, then turns the activity
 * result back into a file URI. openCamera first asks for external storage permission.
 * createFileChooserIntent then offers a document picker plus, when a camera app exists, a capture
 * intent whose output file createImageFile makes in the public pictures directory. That file's
 * path is kept in a static field, which handleActivityResult later reads to tell a capture from a
 * picked document. The chooser must therefore be built before the result arrives, and only one
 * capture can be pending at a time.
 */
package com.pelnenix.util;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentActivity;
import android.webkit.ValueCallback;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.util.BitmapTransformer;
import com.pelnenix.bearing.client.util.permissions.ManagedPermissionActivity;
import com.pelnenix.bearing.client.util.permissions.PermissionDelegate;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class CameraHandler {

    /**
     * Absolute path of the last capture target: createImageFile writes it, handleActivityResult
     * reads or clears it, and it persists across calls for every caller.
     */
    private static String cameraFilePath;

    protected static File createImageFile() throws IOException {
        File image = null;

        // The name is JPEG_ plus the local yyyyMMdd_HHmmss time and an underscore; createTempFile
        // appends its own digits and .jpg, so two captures in the same second still get distinct
        // files.
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        String imageFileName = "JPEG_" + timeStamp + "_";
        File storageDir = Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_PICTURES);

        if (!storageDir.exists()) {
            // mkdir creates only the last directory and its result is not checked; a failure shows
            // up as an IOException from createTempFile.
            storageDir.mkdir();
        }
        image = File.createTempFile(
                imageFileName,  /* prefix */
                ".jpg",         /* suffix */
                storageDir      /* directory */
        );
        cameraFilePath = image.getAbsolutePath();

        return image;
    }

    public static void openCamera(Activity context, final CameraIntentListener intentListener) {
        // Any other activity returns here without calling the listener at all.
        if (!(context instanceof ManagedPermissionActivity)) {
            return;
        }

        ManagedPermissionActivity activity = (ManagedPermissionActivity)context;
        // the camera reuses the WRITE_EXTERNAL_STORAGE permission request code
        activity.getPermissionManager().requestPermission(34, Manifest.permission.WRITE_EXTERNAL_STORAGE, new PermissionDelegate(context, Manifest.permission.WRITE_EXTERNAL_STORAGE) {
            @Override
            public void onPermissionGranted() {
                Intent intent = CameraHandler.createFileChooserIntent(ApplicationDelegate.getContext());
                intentListener.onIntentResolved(intent);
            }

            @Override
            public void onPermissionDenied() {
                super.onPermissionDenied();
                // Denial reports a null intent to the listener, so the caller learns that no
                // chooser is coming.
                intentListener.onIntentResolved(null);
            }
        });
    }

    protected static Intent createTakePictureIntent(Context context) {
        if (context == null) {
            return null;
        }

        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // resolveActivity gives null when no installed app handles image capture; then no file is
        // created and null is returned.
        if (takePictureIntent.resolveActivity(context.getPackageManager()) != null) {

            // Create file where the photo should go.
            File photoFile = null;
            try {
                photoFile = createImageFile();
                // Continue only if the File was successfully created
                if (photoFile != null) {
                    // With EXTRA_OUTPUT the camera app writes the image to this file, so the
                    // result may carry no URI and handleActivityResult falls back to
                    // cameraFilePath.
                    takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(photoFile));
                } else {
                    takePictureIntent = null;
                }
            } catch (IOException e) {
                // A failed file creation drops the camera option, and cameraFilePath keeps its
                // earlier value.
                takePictureIntent = null;
            }

        } else {
            // No camera app can handle the request
            takePictureIntent = null;
        }

        return takePictureIntent;
    }

    public static Intent createFileChooserIntent(Context context) {
        // The open-document intent is the chooser's main target. The camera intent is offered as
        // an extra initial choice when there is one.
        Intent takePicture = createTakePictureIntent(context);
        // With no camera intent the varargs call passes an empty array, so the chooser lists only
        // the document picker.
        Intent chooser = takePicture != null ? createChooserIntent(takePicture) : createChooserIntent();
        Intent openableMimeTypeIntent = createOpenableIntent("image/*");
        chooser.putExtra(Intent.EXTRA_INTENT, openableMimeTypeIntent);
        return chooser;
    }

    private static Intent createChooserIntent(Intent... initialIntents) {
        Intent chooserIntent;

        chooserIntent = new Intent(Intent.ACTION_CHOOSER);
        // EXTRA_INITIAL_INTENTS lists these intents next to the apps that answer the chooser's
        // EXTRA_INTENT.
        chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, initialIntents);
        chooserIntent.putExtra(Intent.EXTRA_TITLE, ApplicationDelegate.getContext().getString(R.string.universal_choose_photo));

        return chooserIntent;
    }

    private static Intent createOpenableIntent(String mimeType) {
        final Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);

        intent.addCategory(Intent.CATEGORY_OPENABLE);
        // EXTRA_LOCAL_ONLY limits the picker to content already on the device, and
        // CATEGORY_OPENABLE limits it to URIs that can be opened as streams.
        intent.putExtra(Intent.EXTRA_LOCAL_ONLY, true);
        intent.setType(mimeType);
        return intent;
    }

    public static Bitmap openCameraFileAsBitmap(Uri cameraFileUri) {
        if (cameraFileUri != null) {
            // Decodes from the URI's path part, so it expects a file URI such as the one
            // handleActivityResult returns for a capture.
            return BitmapTransformer.getSizedBitmap(cameraFileUri.getPath());
        }
        return null;
    }

    public static Uri handleActivityResult(Context context, int resultCode, Intent data) {
        Uri cameraFileUri = null;

        if (context != null) {
            // A cancelled or failed result returns null and leaves cameraFilePath untouched.
            if (resultCode == Activity.RESULT_OK) {

                // A result carrying a URI is a picked document: it deletes the pending camera file
                // while still empty, and clears its path.
                // A result with no URI, or no data at all, is taken as a camera capture, if one is
                // pending.
                Uri clipboardUri = (data == null ? null : data.getData());
                if (clipboardUri == null) {
                    if (cameraFilePath == null) {
                        return null;
                    }
                    // When data is present without a URI, cameraFileUri stays null unless the file
                    // check below succeeds.
                    if (data == null) { // no result data: fall back to the camera file
                        cameraFileUri = Uri.parse(cameraFilePath);
                        if (cameraFileUri == null) {
                            return null;
                        }
                    }
                    // Add the image to the gallery
                    File f = new File(cameraFilePath);
                    // If the file exists, its file URI replaces the parsed path and the media
                    // scanner is asked to index it; cameraFilePath is not cleared in this branch.
                    if (f.exists()) {
                        cameraFileUri = Uri.fromFile(f);
                        Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, cameraFileUri);
                        context.sendBroadcast(mediaScanIntent);
                    }

                } else {
                    if (cameraFilePath != null && new File(cameraFilePath).length() == 0) {
                        new File(cameraFilePath).delete();
                    }
                    cameraFilePath = null;
                    cameraFileUri = clipboardUri;
                }
            }
        }

        return cameraFileUri;
    }

    public static boolean handleFileChooserActivityResult(FragmentActivity activity, int requestCode, int resultCode, Intent data, ValueCallback<Uri[]> filePathCallback) {
        boolean handled = true;

        // A non-OK result still answers the WebView callback with null and counts as handled.
        if (resultCode != Activity.RESULT_OK) {
            if (filePathCallback != null) {
                filePathCallback.onReceiveValue(null);
            }
        } else if (filePathCallback == null) {
            // This is the only case reported as not handled: a successful result with no callback
            // to receive it.
            handled = false;
        } else {
            Uri chosenFile = null;
            // Only request code 100 is turned into a file; any other code sends a null array to
            // the callback.
            switch (requestCode) {
                case 100:
                    chosenFile = CameraHandler.handleActivityResult(activity, resultCode, data);
                    if (chosenFile != null) {
                        String filePath = chosenFile.getPath();
                        // Normalize rotation and limit the image to a maximum size
                        int maxImageWidth = 2048;
                        int maxImageHeight = 1536;
                        BitmapTransformer.normalizeImageRotation(filePath, maxImageWidth, maxImageHeight);
                    }
                    break;
            }

            Uri[] uriArray = null;
            if (chosenFile != null) {
                uriArray = new Uri[1];
                uriArray[0] = chosenFile;
            }
            filePathCallback.onReceiveValue(uriArray);
        }

        return handled;
    }

    public static Uri getImage(Activity context, int resultCode, Intent data) {
        Uri cameraOrGalleryImageUri;

        // A URI in the data means a gallery pick, resolved to a filesystem path; otherwise the
        // camera result is used without its file scheme.
        if (data != null && data.getData() != null) {
            // Choose the gallery image
            cameraOrGalleryImageUri = Uri.parse(BitmapTransformer.getPathForGalleryImage(context, data.getData()));
        } else {
            // Choose the camera image
            cameraOrGalleryImageUri = stripFileProtocol(CameraHandler.handleActivityResult(context, resultCode, data));
        }

        return cameraOrGalleryImageUri;
    }

    protected static Uri stripFileProtocol(Uri uri) {
        if (uri == null) {
            return null;
        }

        String uriString = uri.toString();
        uriString = uriString.replace("file://", "");
        return new Uri.Builder().path(uriString).build();
    }

    public interface CameraIntentListener {
        /**
         * Receives the chooser intent once permission is granted, or null when it is denied.
         */
        public void onIntentResolved(@Nullable Intent intent);
    }
}
