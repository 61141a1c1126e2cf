// Stand-in for com.cvent.oss.android.util.ThreadUtil: posts work to the main looper.
package com.cvent.oss.android.util;

import android.os.Handler;
import android.os.Looper;

public class ThreadUtil {
    public static void runOnMainThread(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }

    public static void runOnMainThreadDelayed(Runnable runnable, long delayMillis) {
        new Handler(Looper.getMainLooper()).postDelayed(runnable, delayMillis);
    }
}
