package com.pelnenix.bearing.client.eventguide.map;

import android.content.Context;
import android.os.AsyncTask;

import com.pelnenix.bearing.client.global.service.HubError;
import com.pelnenix.bearing.client.model.Map;
import com.pelnenix.bearing.client.model.SyncObject;
import com.pelnenix.bearing.net.httpclient.CompassHttpClient;
import com.pelnenix.bearing.net.httpclient.HttpClientResultCallback;
import com.pelnenix.bearing.net.httpclient.HttpHeaders;
import com.pelnenix.util.CCLogger;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Downloads the selected event's map archives and unpacks each into maps/&lt;map oid&gt;/ in the
 * app's files.
 */
public class MapInflateManager {
    private static final String TAG = MapInflateManager.class.getSimpleName();
    private static MapInflateManager instance;

    private final Context context;

    private MapInflateManager(Context context) {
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

    public void startMapUnpack() {
        for (final Map map : SyncObject.findByCriteria(Map.class, "archive_url IS NOT NULL")) {
            CompassHttpClient.getInstance().getFileAsync(map.getAsString("archive_url"), null, new HttpClientResultCallback<byte[]>() {
                @Override
                public void didStartRequest() {
                }

                @Override
                public void didFinishRequest(int statusCode, HttpHeaders returnHeaders, final byte[] archive) {
                    AsyncTask.THREAD_POOL_EXECUTOR.execute(new Runnable() {
                        @Override
                        public void run() {
                            unpack(map, archive);
                        }
                    });
                }

                @Override
                public void didFinishWithError(HubError error) {
                    CCLogger.warn(TAG, "startMapUnpack", "map " + map.getOid() + " not downloaded: " + error);
                }
            });
        }
    }

    private void unpack(Map map, byte[] archive) {
        File directory = getMapDirectory(map);
        try (ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(archive))) {
            byte[] buffer = new byte[8192];
            for (ZipEntry entry = zip.getNextEntry(); entry != null; entry = zip.getNextEntry()) {
                File file = new File(directory, entry.getName());
                if (entry.isDirectory()) {
                    file.mkdirs();
                    continue;
                }
                file.getParentFile().mkdirs();
                try (OutputStream out = new FileOutputStream(file)) {
                    for (int read = zip.read(buffer); read > 0; read = zip.read(buffer)) {
                        out.write(buffer, 0, read);
                    }
                }
            }
        } catch (IOException e) {
            CCLogger.error(TAG, "unpack", "map " + map.getOid() + " not unpacked", e);
        }
    }
}
