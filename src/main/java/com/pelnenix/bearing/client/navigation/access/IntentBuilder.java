package com.pelnenix.bearing.client.navigation.access;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.pelnenix.bearing.client.eventdirectory.controller.EventDirectoryController;
import com.pelnenix.bearing.client.global.controller.MyAccountController;

/**
 * Builds the intents that open the app's screens.
 */
public class IntentBuilder {

    public Intent buildEventDirectoryIntent(Context context) {
        return new Intent(context, EventDirectoryController.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
    }

    public void showAccountSettings(Activity activity) {
        Bundle args = new Bundle();
        args.putString("url", "account");
        activity.startActivity(new Intent(activity, MyAccountController.class).putExtras(args));
    }

    /**
     * The profile page, scrolled to the anchor or opened on the link_to section when given.
     */
    public void showProfileSettings(String anchor, String linkTo, Activity activity) {
        Bundle args = new Bundle();
        args.putString("url", "profile");
        args.putString("anchor", anchor);
        args.putString("link_to", linkTo);
        activity.startActivity(new Intent(activity, MyAccountController.class).putExtras(args));
    }
}
