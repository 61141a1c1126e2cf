package com.pelnenix.bearing.client.navigation.access;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;

import com.pelnenix.bearing.client.eventdirectory.controller.EventDirectoryController;
import com.pelnenix.bearing.client.global.controller.MyAccountController;
import com.pelnenix.bearing.client.model.Location;
import com.pelnenix.bearing.client.navigation.NavigationType;
import com.pelnenix.bearing.client.navigation.UrlMap;
import com.pelnenix.bearing.widget.GuideActivity;

/**
 * Builds the intents that open the app's screens.
 */
public class IntentBuilder {
    /**
     * The location of the last URL typed as an image-map detail (set by NavigationType).
     */
    public static Location location;

    /**
     * The screen for an nx:// URL: its own activity, or a GuideActivity showing its fragment. The
     * URL is the intent's data and each of its query parameters an extra.
     */
    public Intent buildBaseActivityIntentFromNxUrl(Context context, String url) {
        // The URL must not be null.
        Uri uri = Uri.parse(url);
        // Activity screens are started directly; fragments, and hosts UrlMap does not know, go to
        // GuideActivity, which gets the URL as data.
        Intent intent = new Intent(context, UrlMap.getInstance().isController(url) ? UrlMap.getInstance().screenFor(url) : GuideActivity.class);
        intent.setData(uri);
        // getQueryParameterNames throws on an opaque URI, which has no query anyway.
        if (uri.isHierarchical()) {
            for (String name : uri.getQueryParameterNames()) {
                intent.putExtra(name, uri.getQueryParameter(name));
            }
        }
        return intent;
    }

    /**
     * The intent that opens any URL the guide links to: a call, an e-mail, a web page, or a screen
     * of the app.
     */
    public Intent buildIntentFromUrl(Context context, String url) throws NullIntentException {
        switch (NavigationType.typeForUrl(url)) {
            case TEL:
                return new Intent(Intent.ACTION_DIAL, Uri.parse(url));
            case EMAIL:
                return new Intent(Intent.ACTION_SENDTO, Uri.parse(url));
            case WEB:
            case PDF:
                return new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            default:
                // Throws for a host UrlMap does not know, so a caller never gets a GuideActivity
                // intent with nothing to show.
                if (UrlMap.getInstance().screenFor(url) == null) {
                    throw new NullIntentException(url);
                }
                return buildBaseActivityIntentFromNxUrl(context, url);
        }
    }

    /**
     * The chooser of e-mail apps, with a message of the subject and HTML body.
     */
    public Intent getEmailShareIntent(String chooserTitle, String subject, String body) {
        Intent email = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:"))
                .putExtra(Intent.EXTRA_SUBJECT, subject)
                .putExtra(Intent.EXTRA_TEXT, Html.fromHtml(body));
        return Intent.createChooser(email, chooserTitle);
    }

    public Intent buildEventDirectoryIntent(Context context) {
        // CLEAR_TOP: when the directory is already in the task, the activities above it close and
        // it comes to the front.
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
        // A null anchor or link_to is put as a null extra.
        args.putString("anchor", anchor);
        args.putString("link_to", linkTo);
        activity.startActivity(new Intent(activity, MyAccountController.class).putExtras(args));
    }
}
