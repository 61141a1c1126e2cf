package com.pelnenix.util;

import android.widget.Toast;

import com.pelnenix.bearing.client.ApplicationDelegate;
import com.cvent.oss.android.util.ThreadUtil;

/**
 * A toast that may be shown from any thread: it is posted to the main thread.
 */
public class ThreadSafeToast {
    private final int textResId;
    private final int duration;

    public ThreadSafeToast(int textResId, int duration) {
        this.textResId = textResId;
        this.duration = duration;
    }

    public void show() {
        ThreadUtil.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                // Built inside the runnable, so makeText and the resource lookup also run on the
                // main thread.
                Toast.makeText(ApplicationDelegate.getContext(), textResId, duration).show();
            }
        });
    }
}
