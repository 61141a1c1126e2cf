/*
 * Checks that feature flags read through ApplicationSettings come from configured values unless
 * the debug override is switched on. When it is on, flags set through DebugApplicationSettings win
 * and are saved to its shared preferences. A screenshot-mode preference turns some features off
 * even then.
 */
package com.pelnenix.bearing.client;

import android.content.Context;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class ApplicationSettingsTest {

    /**
     * Switching the override off after each test keeps the next test reading configured flags
     * rather than the ones set here.
     */
    @After
    public void stopOverriding() {
        DebugApplicationSettings.setOverrideFlags(false);
    }

    @Test
    public void featuresComeFromTheConfiguredArrayUnlessOverridden() {
        assertTrue(ApplicationSettings.isFeatureEnabled("game"));
        assertFalse(ApplicationSettings.isFeatureEnabled("login_update"));

        DebugApplicationSettings.setOverrideFlags(true);
        DebugApplicationSettings.overrideFeatureFlag("login_update", true);
        DebugApplicationSettings.overrideFeatureFlag("game", false);
        // save writes the overrides into SHARED_PREFERENCES, which the assertion below reads back
        // directly.
        DebugApplicationSettings.save();
        assertTrue(ApplicationSettings.isFeatureEnabled("login_update"));
        assertFalse(ApplicationSettings.isFeatureEnabled("game"));
        assertTrue(DebugApplicationSettings.SHARED_PREFERENCES.getBoolean("login_update", false));
        // A name outside the debug list is never overridden.
        DebugApplicationSettings.overrideFeatureFlag("no_such_feature", true);
        assertFalse(ApplicationSettings.isFeatureEnabled("no_such_feature"));
        // isConfiguredFeatureEnabled ignores overrides: login_update was overridden to true yet
        // still reads false here.
        assertFalse(ApplicationSettings.isConfiguredFeatureEnabled("login_update"));
    }

    @Test
    public void screenshotModeTurnsTheGameOffEvenWhenOverridden() {
        DebugApplicationSettings.setOverrideFlags(true);
        DebugApplicationSettings.overrideFeatureFlag("game", true);
        // Written with commit so the preference is stored before isFeatureEnabled runs.
        RuntimeEnvironment.getApplication().getSharedPreferences("pelnenix_preferences", Context.MODE_PRIVATE)
                .edit().putBoolean("screenshotMode", true).commit();
        // Although game was overridden to true, screenshot mode reports it off, and
        // version_checker off too, while live_qa stays on.
        assertFalse(ApplicationSettings.isFeatureEnabled("game"));
        assertFalse(ApplicationSettings.isFeatureEnabled("version_checker"));
        assertTrue(ApplicationSettings.isFeatureEnabled("live_qa"));
    }
}
