/*
 * Reads a picture file fully into memory and hands the bytes, with the upload form, to the shared
 * HTTP client's JPEG upload aimed at the form's "target" value. A read failure is reported through
 * the same callback as an upload outcome, so callers handle one path.
 */
package com.pelnenix.bearing.client.socialsharing.handlers;

import com.pelnenix.bearing.client.global.service.HubError;
import com.pelnenix.bearing.net.httpclient.CompassHttpClient;
import com.pelnenix.bearing.net.httpclient.HttpClientResultCallback;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Sends a picture to the storage form the hub handed out: the form's target, with its params as
 * form fields.
 */
class ImageUploadHandler {

    static void upload(JSONObject uploadForm, String path, HttpClientResultCallback callback) {
        ByteArrayOutputStream image = new ByteArrayOutputStream();
        try (InputStream in = new FileInputStream(path)) {
            byte[] buffer = new byte[8192];
            for (int read; (read = in.read(buffer)) > 0; ) {
                image.write(buffer, 0, read);
            }
        } catch (IOException | RuntimeException e) {
            // Any failure opening or reading the file, including a runtime one, becomes a generic
            // hub error carrying the exception, and no request is sent.
            HubError error = new HubError(HubError.HubErrorCode.GENERIC_EXCEPTION, e.getLocalizedMessage());
            error.setException(e);
            callback.didFinishWithError(error);
            return;
        }
        CompassHttpClient.getInstance().uploadJpeg(uploadForm.optString("target"), image.toByteArray(), uploadForm, callback);
    }
}
