/*
 * Tests that opening an event's guide starts the polling SDK for the surveys in that event's
 * content, using the respondent access token stored for the event. A survey-update broadcast adds
 * newly listed surveys to what is already polled. Initializing again for the same event keeps the
 * start options, while another event replaces them. Opening the event directory stops polling. The
 * SDK's state is process-wide, so the test first stops it and then changes it only through
 * activities, the broadcast and the initializer singleton.
 */
package com.pelnenix.pollingsdk.client;

import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.cvent.pollingsdk.PollingSDK;
import com.pelnenix.bearing.client.eventdirectory.controller.EventDirectoryController;
import com.pelnenix.bearing.client.eventguide.controller.EventGuideController;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.model.SurveyRespondentAccessToken;
import com.pelnenix.bearing.client.util.db.StorageManager;
import com.pelnenix.bearing.testing.AppTest;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.util.Arrays;
import java.util.HashSet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

public class SurveyPollingTest extends AppTest {

    @Test
    public void theGuideStartsPollingTheEventsSurveysUntilTheDirectoryStopsIt() throws Exception {
        // The SDK and its initializer live as long as the process, which earlier tests share.
        SurveyPollingInitializer.getInstance().stopPollingSDK();
        // The SDK's survey states are keyed by the numeric survey ids, 11 and 12 here, as Longs.
        Event event = downloadedEvent("{'oid':'e1','name':'Harbour Expo'}", "{'surveys':[{'oid':'v1','name':'Keynote poll','cvent_survey_id':11},"
                + "{'oid':'v2','name':'Walk survey','cvent_survey_id':12}]}");
        // The token is stored per event_oid; its token value is the one the start options hand
        // over as the RAT.
        SurveyRespondentAccessToken token = new SurveyRespondentAccessToken();
        token.put("event_oid", "e1");
        token.put("token", "rat-e1");
        token.save();
        // The guide receives the event as the com.pelnenix.activeEvent extra and starts polling
        // while it is being set up.
        Robolectric.buildActivity(EventGuideController.class, new Intent(app, EventGuideController.class).putExtra("com.pelnenix.activeEvent", event)).setup();
        assertEquals(new HashSet<>(Arrays.asList(11L, 12L)), PollingSDK.getSurveyStates().keySet());
        SurveyPollingInitializer.DefaultInitializer options = (SurveyPollingInitializer.DefaultInitializer) PollingSDK.getStartOptions();
        assertEquals("rat-e1", options.getRat());
        assertEquals(app.getString(com.pelnenix.bearing.R.string.survey_polling_server), options.getBasePath().toString());
        // Initializing again for the same event keeps the very same options object, so polling is
        // not restarted.
        SurveyPollingInitializer.getInstance().initializePollingSDK("e1");
        assertSame(options, PollingSDK.getStartOptions());

        // The new content lists only survey 13, yet after the broadcast 11 and 12 are still
        // polled: an update adds surveys and does not drop those already polled.
        StorageManager.getInstance().storeEventContent("e1", new JSONObject(q("{'surveys':[{'oid':'v3','name':'Exit survey','cvent_survey_id':13}]}")));
        LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent("com.pelnenix.eventSurveyUpdated"));
        // The local broadcast is delivered on the main looper, so the looper is idled before the
        // check.
        org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(new HashSet<>(Arrays.asList(11L, 12L, 13L)), PollingSDK.getSurveyStates().keySet());

        // Another event oid replaces the options with new ones that carry e2.
        SurveyPollingInitializer.getInstance().initializePollingSDK("e2");
        assertNotSame(options, PollingSDK.getStartOptions());
        assertEquals("e2", ((SurveyPollingInitializer.DefaultInitializer) PollingSDK.getStartOptions()).eventOid);

        // Setting up the directory stops the SDK.
        ActivityController<EventDirectoryController> directory = Robolectric.buildActivity(EventDirectoryController.class).setup();
        assertFalse(PollingSDK.initialized());
        // the guide opened from the directory polls again, and Back to the directory stops it
        directory.pause().stop();
        Robolectric.buildActivity(EventGuideController.class, new Intent(app, EventGuideController.class).putExtra("com.pelnenix.activeEvent", event)).setup();
        assertTrue(PollingSDK.initialized());
        // Returning to the directory stops polling again after the guide restarted it.
        directory.restart().resume();
        assertFalse(PollingSDK.initialized());
    }
}
