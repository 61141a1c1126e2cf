package com.pelnenix.bearing.client.navigation.access;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.pelnenix.bearing.client.global.service.CompassUriBuilder;

/**
 * Opens the pages of people in the event.
 */
public class NavigationHelper {

    /**
     * The attendee's profile page in the event.
     */
    public static void navigateToAttendee(String ident, Activity activity) {
        CompassUriBuilder uriBuilder = new CompassUriBuilder(CompassUriBuilder.UrlType.V3_ATTENDEE_PROFILE);
        // The ident goes after an attendees segment of the attendee profile URL.
        uriBuilder.appendPath("attendees").appendPath(ident);
        // Opened by whatever app handles the URL with ACTION_VIEW; when none does, startActivity
        // throws.
        activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(uriBuilder.build().toString())));
    }
}
