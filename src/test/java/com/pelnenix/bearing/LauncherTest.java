/*
 * A Robolectric test that finds the launcher activity through the manifest's launch intent rather
 * than by name. It starts that activity through its lifecycle, then checks the splash title text
 * and that the next activity it starts is the event directory.
 */
package com.pelnenix.bearing;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.widget.TextView;

import com.pelnenix.bearing.client.eventdirectory.controller.EventDirectoryController;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LauncherTest {

    @Test
    public void theManifestLauncherStartsAndShowsTheAppName() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        // A null intent means the manifest declares no launcher activity, so the test fails here
        // rather than with a null pointer further down.
        assertNotNull(launch);
        @SuppressWarnings("unchecked")
        Class<? extends Activity> launcher = (Class<? extends Activity>) Class.forName(launch.getComponent().getClassName());
        // setup() takes the activity from creation to resumed and visible, so its views are in
        // place and any activity it starts on the way is recorded.
        Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();
        assertEquals("Bearing", ((TextView) activity.findViewById(R.id.splash_title)).getText().toString());
        // with no active event it opens the event directory
        assertEquals(EventDirectoryController.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }
}
