/*
 * Registers ContentObservers on a ContentResolver, each forwarding a change to its ChangeObserver
 * with the URI it was registered for. It keeps them in a list so that unregisterAll can remove all
 * of them at once.
 */
package com.pelnenix.bearing.client.eventguide.eventextras;

import android.content.ContentResolver;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

/**
 * Tells the side menu's models, on the main thread, when content under their URIs changes, until
 * it is unregistered.
 */
class UriChangeObserver {

    interface ChangeObserver {
        void onChange(Uri uri);
    }

    private final ContentResolver contentResolver;
    /**
     * Callbacks are posted to the main looper, so ChangeObservers run on the main thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<ContentObserver> observers = new ArrayList<>();

    UriChangeObserver(ContentResolver contentResolver) {
        this.contentResolver = contentResolver;
    }

    void register(final Uri uri, final ChangeObserver changeObserver) {
        ContentObserver observer = new ContentObserver(handler) {
            @Override
            public void onChange(boolean selfChange) {
                // Passes the registered URI, not the one that changed below it.
                changeObserver.onChange(uri);
            }
        };
        // true also reports changes to URIs below this one; registering a URI twice gives two
        // callbacks per change.
        contentResolver.registerContentObserver(uri, true, observer);
        observers.add(observer);
    }

    void unregisterAll() {
        for (ContentObserver observer : observers) {
            contentResolver.unregisterContentObserver(observer);
        }
        observers.clear();
    }
}
