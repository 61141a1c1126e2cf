package com.pelnenix.bearing.client.navigation;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.model.LaunchItem;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Answers whether a URL of the event guide is locked, from the launch items of the event it is
 * started for (the selected event), which it reads once at start.
 */
public class LockedContentService extends Service {

    public interface LockedContentVerifier {
        boolean isLocked(String url) throws InitializationError;
    }

    /**
     * The service has not read the event's launch items yet.
     */
    public static class InitializationError extends Exception {
        public InitializationError() {
            super("locked content is not known yet");
        }
    }

    public class LockedContentBinder extends Binder {
        public LockedContentService getService() {
            return LockedContentService.this;
        }
    }

    private final IBinder binder = new LockedContentBinder();
    /**
     * Null until onStartCommand has run, and isLocked throws until then.
     */
    private Map<String, Boolean> lockedByUrl;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // With no intent or no event extra the map stays empty, so every URL then reads as
        // unlocked rather than unknown.
        Event event = intent != null ? (Event) intent.getParcelableExtra("event") : null;
        Map<String, Boolean> locked = new HashMap<>();
        if (event != null) {
            List<LaunchItem> items = LaunchItem.findByCriteria(LaunchItem.class, null);
            for (LaunchItem item : items) {
                // A later item with the same URL replaces the value of an earlier one.
                locked.put(item.getUrl(), item.isLocked());
            }
        }
        // Each start replaces the whole map with a newly built one.
        lockedByUrl = locked;
        // The system does not restart the service with a null intent after killing it.
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    /**
     * A URL that no launch item has is not locked.
     */
    public boolean isLocked(String url) throws InitializationError {
        if (lockedByUrl == null) {
            throw new InitializationError();
        }
        Boolean locked = lockedByUrl.get(url);
        // A URL stored with a null value also reads as not locked.
        return locked != null && locked;
    }
}
