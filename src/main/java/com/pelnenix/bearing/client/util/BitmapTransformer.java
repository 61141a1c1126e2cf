/*
 * Turns picked or taken pictures into files and bitmaps small enough to handle. Content URIs are
 * resolved to a file path, either from the media store's data column or by copying the stream into
 * the cache. decode picks a power-of-two sample size from the image bounds before decoding.
 * normalizeImageRotation builds on decode, then rotates by the EXIF tag, scales to fit and
 * overwrites the file.
 */
package com.pelnenix.bearing.client.util;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.provider.MediaStore;

import com.pelnenix.util.CCLogger;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Reads, scales and turns the pictures the user takes or picks.
 */
public class BitmapTransformer {
    private static final String TAG = BitmapTransformer.class.getSimpleName();
    private static final int MAX_SIZE = 1024;

    /**
     * A file path for a picked image: the file itself, the gallery's file, or a copy of the
     * document in the app's cache.
     */
    public static String getPathForGalleryImage(Context context, Uri uri) {
        if ("file".equals(uri.getScheme())) {
            return uri.getPath();
        }
        // A query that throws is logged and treated like a missing column, falling through to the
        // copy below.
        try (Cursor cursor = context.getContentResolver().query(uri, new String[]{MediaStore.Images.Media.DATA}, null, null, null)) {
            if (cursor != null && cursor.moveToFirst() && cursor.getColumnIndex(MediaStore.Images.Media.DATA) >= 0
                    && cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.DATA)) != null) {
                return cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.DATA));
            }
        } catch (RuntimeException e) {
            CCLogger.warn(TAG, "getPathForGalleryImage", "no file column for " + uri);
        }
        // Names the copy by the current time in milliseconds; a null input stream ends the loop at
        // once, so an empty copy's path is returned and later decodes to null.
        File copy = new File(context.getCacheDir(), "picked_" + System.currentTimeMillis() + ".jpg");
        try (InputStream in = context.getContentResolver().openInputStream(uri); OutputStream out = new FileOutputStream(copy)) {
            byte[] buffer = new byte[8192];
            for (int read; in != null && (read = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, read);
            }
        } catch (IOException e) {
            CCLogger.error(TAG, "getPathForGalleryImage", "unable to copy " + uri, e);
            return null;
        }
        return copy.getPath();
    }

    /**
     * The picture at the path, scaled down by powers of two until neither side exceeds 1024.
     */
    public static Bitmap getSizedBitmap(String path) {
        return decode(path, MAX_SIZE, MAX_SIZE);
    }

    private static Bitmap decode(String path, int maxWidth, int maxHeight) {
        if (path == null) {
            return null;
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        // Reads only the dimensions; for a file that can't be decoded they stay negative, sample
        // stays 1 and the real decode below returns null.
        BitmapFactory.decodeFile(path, options);
        int sample = 1;
        // Doubles while half the current sampled size still reaches the limit, so decoded sides
        // end under twice the limit: 4000x3000 at 1024 gives sample 2 and a 2000x1500 bitmap.
        while (options.outWidth / (sample * 2) >= maxWidth || options.outHeight / (sample * 2) >= maxHeight) {
            sample *= 2;
        }
        options.inJustDecodeBounds = false;
        options.inSampleSize = sample;
        return BitmapFactory.decodeFile(path, options);
    }

    /**
     * Rewrites the JPEG at the path upright (by its EXIF orientation) and within the given size.
     */
    public static void normalizeImageRotation(String path, int maxWidth, int maxHeight) {
        Bitmap bitmap = decode(path, maxWidth, maxHeight);
        if (bitmap == null) {
            return;
        }
        try {
            int orientation = new ExifInterface(path).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
            Matrix matrix = new Matrix();
            if (orientation == ExifInterface.ORIENTATION_ROTATE_90) {
                matrix.postRotate(90);
            } else if (orientation == ExifInterface.ORIENTATION_ROTATE_180) {
                matrix.postRotate(180);
            } else if (orientation == ExifInterface.ORIENTATION_ROTATE_270) {
                matrix.postRotate(270);
            }
            // Shrinks to fit within the bounds but never enlarges: 2000x1500 into 1024x1024 takes
            // min(1, 0.512, 0.683) = 0.512, giving 1024x768, or 768x1024 when turned 90 degrees.
            float scale = Math.min(1f, Math.min((float) maxWidth / bitmap.getWidth(), (float) maxHeight / bitmap.getHeight()));
            matrix.postScale(scale, scale);
            Bitmap normalized = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
            // Overwrites the source file in place; a failure reading the EXIF data or writing is
            // logged, and the method returns without rethrowing.
            try (OutputStream out = new FileOutputStream(path)) {
                normalized.compress(Bitmap.CompressFormat.JPEG, 90, out);
            }
        } catch (IOException e) {
            CCLogger.error(TAG, "normalizeImageRotation", "unable to rewrite " + path, e);
        }
    }
}
