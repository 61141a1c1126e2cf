/*
 * Downloads each map that has an archive_url and unpacks its zip into a per-map directory under
 * the app's files directory. startMapUnpack starts one asynchronous download per map, and each
 * download reports progress through a DOWNLOAD notification delegate. A finished download is
 * unpacked on AsyncTask's thread pool with a separate INFLATE delegate. A shared AtomicInteger
 * counts the maps still outstanding, and the map notification is dismissed when it reaches zero,
 * whether a map succeeded or failed.
 */
package com.pelnenix.bearing.client.eventguide.map;

import android.content.Context;
import android.os.AsyncTask;

import com.pelnenix.bearing.client.eventguide.helper.MapDownloadNotificationDelegate;
import com.pelnenix.bearing.client.eventguide.helper.NotificationHelper;
import com.pelnenix.bearing.client.global.service.HubError;
import com.pelnenix.bearing.client.model.Map;
import com.pelnenix.bearing.client.model.SyncObject;
import com.pelnenix.bearing.net.httpclient.CompassHttpClient;
import com.pelnenix.bearing.net.httpclient.HttpClientResultCallback;
import com.pelnenix.bearing.net.httpclient.HttpHeaders;
import com.pelnenix.net.ILongRunningProcessDelegate;
import com.pelnenix.util.CCLogger;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Downloads the selected event's map archives and unpacks each into maps/&lt;map oid&gt;/ in the
 * app's files, showing how it goes in the map notification.
 */
public class MapInflateManager {
    private static final String TAG = MapInflateManager.class.getSimpleName();
    /**
     * The single instance, replaced by getInstance when it is called with a different application
     * context.
     */
    private static MapInflateManager instance;

    private final Context context;

    private MapInflateManager(Context context) {
        // Holds the application context rather than the caller's, so the singleton keeps no
        // activity alive.
        this.context = context.getApplicationContext();
    }

    public static synchronized MapInflateManager getInstance(Context context) {
        if (instance == null || instance.context != context.getApplicationContext()) {
            instance = new MapInflateManager(context);
        }
        return instance;
    }

    public File getMapDirectory(Map map) {
        return new File(context.getFilesDir(), "maps/" + map.getOid());
    }

    /**
     * Downloads and unpacks each map, reporting each step in the map notification, which is
     * dismissed once every map is done.
     */
    public void startMapUnpack() {
        final List<Map> maps = SyncObject.findByCriteria(Map.class, "archive_url IS NOT NULL");
        final NotificationHelper helper = new NotificationHelper(context);
        // Shared by every callback; each map's callbacks decrement it once, either after unpacking
        // or on a download error.
        final AtomicInteger remaining = new AtomicInteger(maps.size());
        for (int i = 0; i < maps.size(); i++) {
            final Map map = maps.get(i);
            // One-based, so the notification can show this map's place among maps.size(), e.g. 2
            // of 3.
            final int number = i + 1;
            final MapDownloadNotificationDelegate download = new MapDownloadNotificationDelegate(map, maps.size(), number,
                    MapDownloadNotificationDelegate.DownloadInflate.DOWNLOAD, helper);
            // Shows the download at zero percent before the request starts.
            download.processDidUpdateToPercentComplete(0);
            CompassHttpClient.getInstance().getFileAsync(map.getAsString("archive_url"), null, new HttpClientResultCallback<byte[]>() {
                @Override
                public void didStartRequest() {
                }

                @Override
                public void didFinishRequest(int statusCode, HttpHeaders returnHeaders, final byte[] archive) {
                    download.processDidComplete(null);
                    // Unpacking writes files, so it runs on the thread pool rather than inside the
                    // response callback.
                    AsyncTask.THREAD_POOL_EXECUTOR.execute(new Runnable() {
                        @Override
                        public void run() {
                            unpack(map, archive, new MapDownloadNotificationDelegate(map, maps.size(), number,
                                    MapDownloadNotificationDelegate.DownloadInflate.INFLATE, helper));
                            mapDone(remaining);
                        }
                    });
                }

                @Override
                public void didFinishWithError(HubError error) {
                    CCLogger.warn(TAG, "startMapUnpack", "map " + map.getOid() + " not downloaded: " + error);
                    download.processDidError(String.valueOf(error), error.getException());
                    mapDone(remaining);
                }
            });
        }
    }

    private static void mapDone(AtomicInteger remaining) {
        // decrementAndGet lets only the last of several concurrent completions see zero.
        if (remaining.decrementAndGet() == 0) {
            NotificationHelper.dismissMapNotification();
        }
    }

    private void unpack(Map map, byte[] archive, ILongRunningProcessDelegate delegate) {
        File directory = getMapDirectory(map);
        ByteArrayInputStream in = new ByteArrayInputStream(archive);
        try (ZipInputStream zip = new ZipInputStream(in)) {
            byte[] buffer = new byte[8192];
            for (ZipEntry entry = zip.getNextEntry(); entry != null; entry = zip.getNextEntry()) {
                // Progress is the share of archive bytes the zip stream has consumed. With a
                // 1000-byte archive and 750 bytes still available, 100 * 250 / 1000 = 25 percent.
                // Math.max keeps an empty archive from dividing by zero.
                delegate.processDidUpdateToPercentComplete(100 * (archive.length - in.available()) / Math.max(1, archive.length));
                File file = new File(directory, entry.getName());
                if (entry.isDirectory()) {
                    file.mkdirs();
                    continue;
                }
                // Creates parent directories for files whose directory entries are absent or come
                // later in the archive.
                file.getParentFile().mkdirs();
                try (OutputStream out = new FileOutputStream(file)) {
                    for (int read = zip.read(buffer); read > 0; read = zip.read(buffer)) {
                        out.write(buffer, 0, read);
                    }
                }
            }
            // Reports the map directory as the result once every entry is written; an IOException
            // instead reports the error with its message.
            delegate.processDidComplete(directory);
        } catch (IOException e) {
            CCLogger.error(TAG, "unpack", "map " + map.getOid() + " not unpacked", e);
            delegate.processDidError(e.getMessage(), e);
        }
    }
}
