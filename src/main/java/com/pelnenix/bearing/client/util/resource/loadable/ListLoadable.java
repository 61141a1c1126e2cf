package com.pelnenix.bearing.client.util.resource.loadable;

import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.annotation.DBContext;
import com.pelnenix.util.CCLogger;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;

/**
 * A remote image shown in a list or a header, cached in the app's files, apart for app-wide and
 * event content.
 */
public class ListLoadable extends BaseLoadable {
    private static final String TAG = ListLoadable.class.getSimpleName();

    private final String url;
    private final DBContext.DBContextType contextType;
    /**
     * Loads the icon variant unless setIcon(false) is called.
     */
    private boolean icon = true;

    /**
     * @param item the row the image belongs to; the image is found by its url alone
     */
    public ListLoadable(Object item, String url, DBContext.DBContextType contextType) {
        this.url = url;
        this.contextType = contextType;
    }

    /**
     * Icons and full pictures of the same url are cached apart.
     */
    public void setIcon(boolean icon) {
        this.icon = icon;
    }

    @Override
    public String getAssetPath() {
        // A null or empty url has no file. exists() is then false, and fetch() fails without a
        // request.
        if (url == null || url.isEmpty()) {
            return null;
        }
        // One directory per context type, lower-cased with Locale.US so the device language can't
        // change it. For example, files/images/event/icon_ff for a url hash of 255; toHexString is
        // unsigned, so a hash of -1 gives ffffffff.
        File directory = new File(ApplicationDelegate.getContext().getFilesDir(), "images/" + contextType.name().toLowerCase(Locale.US));
        return new File(directory, (icon ? "icon_" : "image_") + Integer.toHexString(url.hashCode())).getPath();
    }

    @Override
    public boolean fetch() {
        String path = getAssetPath();
        if (path == null) {
            return false;
        }
        File file = new File(path);
        // The result is ignored; if the directory is missing, the FileOutputStream fails and is
        // handled as an IOException.
        file.getParentFile().mkdirs();
        // Downloads go to a .part file and are renamed when complete, so exists() never sees a
        // half-written image.
        File partial = new File(path + ".part");
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(partial)) {
                byte[] buffer = new byte[8192];
                for (int read; (read = in.read(buffer)) > 0; ) {
                    out.write(buffer, 0, read);
                }
            } finally {
                connection.disconnect();
            }
            // False when the rename fails.
            return partial.renameTo(file);
        } catch (IOException e) {
            CCLogger.warn(TAG, "fetch", "unable to fetch " + url + ": " + e.getMessage());
            // A failed download removes its partial file.
            partial.delete();
            return false;
        }
    }
}
