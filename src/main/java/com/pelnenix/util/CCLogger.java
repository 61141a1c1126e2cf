/*
 * Static logging helpers that write to Android's Log only when DebugConstants.LOG_LEVEL is at or
 * below the priority of the call. For example, a LOG_LEVEL of Log.INFO (4) drops debug (3) and
 * verbose (2) output but keeps warnings (5) and errors (6). Every entry point first calls
 * getInstance, which on first use loads the default tag from the app display name. Methods that
 * take a class or class name build their tag through buildTag as Class:method. The four-argument
 * error also hands a non-null throwable to ErrorTracker.
 */
package com.pelnenix.util;

import android.util.Log;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.ApplicationDelegate;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.HashMap;
import java.util.Map;

public class CCLogger {
    /**
     * Set together with _tag by getInstance; a non-null value means _tag is loaded.
     */
    private static CCLogger _instance;
    private static String _tag;

    private CCLogger() {
    }

    /**
     * Returns nothing: it fills _instance and _tag once, so the first logging call reads the
     * display name through ApplicationDelegate's context.
     */
    public static void getInstance() {
        if (_instance == null) {
            _instance = new CCLogger();
            _tag = ApplicationDelegate.getContext().getString(R.string.app_display_name);
        }
    }

    public static void log(String msg) {
        if (_instance == null) {
            getInstance();
        }

        if (DebugConstants.LOG_LEVEL <= Log.DEBUG) {
            Log.d(_tag, msg);
        }
    }

    public static void log(String subClass, String msg) {
        if (_instance == null) {
            getInstance();
        }

        // Uses the caller's tag as is, without the default prefix that the two-argument warn and
        // error add.
        if (DebugConstants.LOG_LEVEL <= Log.DEBUG) {
            Log.d(subClass, msg);
        }
    }

    public static void verbose(String className, String funName, String comment) {
        if (_instance == null) {
            getInstance();
        }

        if (DebugConstants.LOG_LEVEL <= Log.VERBOSE) {
            String msg = null == comment ? "" : comment;
            String tag = CCLogger.buildTag(className, funName);
            Log.v(tag, msg);
        }
    }

    public static void log(Class<?> aClass, String funName, String comment) {
        if (_instance == null) {
            getInstance();
        }

        if (DebugConstants.LOG_LEVEL <= Log.DEBUG) {
            String tag  = CCLogger.buildTag(aClass, funName);
            // A null comment is logged as a single space, unlike the empty string used by the
            // verbose, warn and error variants.
            String msg = (null == comment) ? " " : comment;
            Log.d(tag, msg);
        }
    }

    public static void log(String aClass, String funName, String comment) {
        if (_instance == null) {
            getInstance();
        }

        if (DebugConstants.LOG_LEVEL <= Log.DEBUG) {
            // This variant logs nothing at all for a null comment.
            if (comment == null)
                return;

            String tag = CCLogger.buildTag(aClass, funName);
            Log.d(tag, comment);
        }
    }

    public static void warn(String msg) {
        if (_instance == null) {
            getInstance();
        }

        if (DebugConstants.LOG_LEVEL <= Log.WARN) {
            Log.w(_tag, msg);
        }
    }

    public static void warn(String tag, String msg) {
        if ( _instance == null ) {
            getInstance();
        }
    
        // The default tag prefixes the caller's tag: a display name App and a tag Sync give
        // App:Sync.
        String sTag = _tag + ":" + tag;
        if ( DebugConstants.LOG_LEVEL <= Log.WARN ) {
            Log.w(sTag, msg);
        }
    }

    public static void warn(Class<?> aClass, String funName, String comment) {
        if (_instance == null) {
            getInstance();
        }

        if (DebugConstants.LOG_LEVEL <= Log.WARN) {
            String tag = CCLogger.buildTag(aClass, funName);
            Log.w(tag, (null == comment) ? "" : comment);
        }
    }

    public static void warn(String className, String funName, String comment) {
        if (_instance == null) {
            getInstance();
        }

        if (DebugConstants.LOG_LEVEL <= Log.WARN) {
            String tag  = CCLogger.buildTag(className, funName);
            Log.w(tag, comment);
        }
    }

    public static void error(String msg) {
        if (_instance == null) {
            getInstance();
        }

        if (DebugConstants.LOG_LEVEL <= Log.ERROR) {
            Log.e(_tag, msg);
        }
    }

    public static void error(String tag, String msg) {
        if (_instance == null) {
            getInstance();
        }

        String sTag = _tag + ":" + tag;
        if (DebugConstants.LOG_LEVEL <= Log.ERROR) {
            Log.e(sTag, msg);
        }
    }

    public static void error(Class<?> aClass, String funName, String comment) {
        if (_instance == null) {
            getInstance();
        }

        if (DebugConstants.LOG_LEVEL <= Log.ERROR) {
            String tag = CCLogger.buildTag(aClass, funName);
            Log.e(tag, (null == comment) ? "" : comment);
        }
    }

    public static void error(String className, String funName, String comment) {
        if (_instance == null) {
            getInstance();
        }

        if (DebugConstants.LOG_LEVEL <= Log.ERROR) {
            // Unlike the Class variant, a null class name suppresses the entry.
            if (className == null)
                return;

            String msg = (null == comment) ? "" : comment;
            String tag  = CCLogger.buildTag(className, funName);
            Log.e(tag, msg);
        }
    }

    public static void error(String className, String funName, String comment, Throwable throwable) {
        if (_instance == null) {
            getInstance();
        }

        if (DebugConstants.LOG_LEVEL <= Log.ERROR) {
            // These properties go only to ErrorTracker, and the build version entry is always the
            // fixed text release.
            Map<String, Object> properties = new HashMap<>();
            properties.put("build version", "release");
            properties.put("className", className);
            properties.put("method", funName);
            properties.put("comment", comment);

            if (throwable != null) {
                // The throwable becomes the cause of a new Exception before it is reported; with a
                // null throwable nothing is reported.
                Exception exception = new Exception(throwable);
                ErrorTracker.logSilentException(exception, properties);
            }

            // ErrorTracker still gets the report when className is null; only the Log.e line is
            // skipped.
            if ( className != null ) {
                Log.e(CCLogger.buildTag(className, funName), comment, throwable);
            }
        }
    }

    public static void trace(Throwable t) {
        // Renders the whole stack trace into one string and logs it at error level under the
        // default tag, so the same LOG_LEVEL filter applies.
        StringWriter sw = new StringWriter();
        PrintWriter pw = new PrintWriter(sw, true);
        t.printStackTrace(pw);
        pw.flush();
        sw.flush();

        error(sw.toString());
    }


    protected static String buildTag(Class<?> aClass, String fun) {
        // A null class yields a null tag rather than one built from the method name alone.
        if ( aClass == null ) {
            return null;
        }
        return CCLogger.buildTag(aClass.getSimpleName(), fun);
    }

    /**
     * A colon follows only a class name: (Foo, bar) gives Foo:bar, (null, bar) gives bar, and
     * (Foo, null) gives Foo:.
     */
    private static String buildTag(String className, String fun) {
        StringBuilder builder = new StringBuilder();
        if ( className != null ) {
            builder.append(className);
            builder.append(":");
        }
        if (fun != null) {
            builder.append(fun);
        }
        return builder.toString();
    }

}
