package com.pelnenix.util;

import android.util.Log;

/**
 * Debug switches read at run time.
 */
public class DebugConstants {
    /**
     * Lowest Android log priority CCLogger emits (Log.VERBOSE to Log.ERROR).
     */
    public static int LOG_LEVEL = Log.DEBUG;
}
