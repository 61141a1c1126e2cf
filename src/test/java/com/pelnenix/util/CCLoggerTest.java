/*
 * Tests the logger's level filter and its forwarding of throwables to an error tracker, reading
 * what reached android.util.Log through Robolectric's ShadowLog. Each test starts from an empty
 * log, and the shared static level is set back to DEBUG after each test.
 */
package com.pelnenix.util;

import android.util.Log;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class CCLoggerTest {

    @Before
    public void clearLog() {
        ShadowLog.clear();
    }

    @After
    public void restoreLevel() {
        // The level is static, so leaving it at WARN would drop messages in later tests.
        DebugConstants.LOG_LEVEL = Log.DEBUG;
    }

    private static List<String> logged() {
        List<String> lines = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            // type is the numeric priority, so each line begins with the number, matching Log.WARN
            // + " ..." in the assertions.
            lines.add(item.type + " " + item.tag + " " + item.msg);
        }
        return lines;
    }

    @Test
    public void messagesBelowTheLevelAreDropped() {
        // With the threshold at WARN, log's message is dropped while warn and error pass, giving
        // exactly two lines.
        DebugConstants.LOG_LEVEL = Log.WARN;
        CCLogger.log("Sync", "dropped");
        CCLogger.warn("Sync", "kept");
        CCLogger.error(CCLoggerTest.class, "run", "also kept");
        assertEquals(2, logged().size());
        assertTrue(logged().contains(Log.WARN + " Bearing:Sync kept"));
        // error's tag is the class's simple name with the method name; warn's tag is the given one
        // prefixed with "Bearing:".
        assertTrue(logged().contains(Log.ERROR + " CCLoggerTest:run also kept"));
    }

    @Test
    public void aThrowableReachesTheErrorTracker() {
        CCLogger.error("Sync", "run", "failed", new IllegalStateException("boom"));
        boolean tracked = false;
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            // The tracker's entry wraps the given exception, so the "boom" message is found on its
            // cause.
            tracked |= "ErrorTracker".equals(item.tag) && item.throwable.getCause().getMessage().equals("boom");
        }
        assertTrue(tracked);
    }
}
