/*
 * Routes a navigation drawer selection to its destination by URL and reports whether it was
 * handled. The badge URL opens a dialog; activity URLs, and all other URLs when the host is a
 * drawer activity, go through the AccessHandler fragment, which decides whether login or
 * registration comes first. The home URL instead restarts the base activity on top of a cleared
 * stack.
 */
package com.pelnenix.bearing.client.navigation;

import android.content.Intent;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;

import com.pelnenix.bearing.analytics.AnalyticsEngine;
import com.pelnenix.bearing.client.account.AuthenticationHelper;
import com.pelnenix.bearing.client.eventguide.controller.MyBadgeDialogFragment;
import com.pelnenix.bearing.client.eventguide.helper.ActiveEventHelper;
import com.pelnenix.bearing.client.model.LaunchItem;
import com.pelnenix.bearing.client.navigation.access.AccessHandler;
import com.pelnenix.bearing.client.navigation.access.IntentBuilder;

public class DrawerNavigationHelper {
    public static boolean open(String url, FragmentActivity fragmentActivity, LaunchItem item) {

        FragmentManager fragmentManager = fragmentActivity.getSupportFragmentManager();
        // Found by tag, so the fragment must already be added; openWithAccessHandler dereferences
        // it without a null check.
        AccessHandler accessHandler = (AccessHandler) fragmentManager.findFragmentByTag(AccessHandler.TAG);

        if(url.startsWith("nx://myBadge")) {
            new MyBadgeDialogFragment().show(fragmentActivity.getSupportFragmentManager(), "myBadgeDialog");
            return true;
        } else {
            // Schedule URLs may be rewritten here, so the prefix checks below see the rewritten
            // URL.
            url = NavigatorUrl.interceptScheduleRelatedUrl(url, ActiveEventHelper.getActiveEvent(fragmentActivity));
            if(url.startsWith("nx://activities")) {
                // Activity URLs take the access check even when the host is not a drawer activity.
                return openWithAccessHandler(accessHandler, url, item);
            }

            // Otherwise use the Navigator, because it's the Navigation Drawer.
            if(fragmentActivity instanceof NavigationDrawerCallbacks) {
                // Mark the next page view as coming from the menu
                AnalyticsEngine.setNextPageViewFromMenu(true);

                if(url.startsWith("nx://home")) {
                    final Intent intent = new IntentBuilder().buildBaseActivityIntentFromNxUrl(fragmentActivity, url);
                    // CLEAR_TOP finishes activities above an existing home instance instead of
                    // stacking a new one.
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    fragmentActivity.startActivity(intent);
                    return true;
                }

                // The handler's result is ignored here; the call reports success even when no
                // action came back.
                openWithAccessHandler(accessHandler, url, item);
                return true;
            }
        }
        return false;
    }

    /**
     * A null action means the URL was not handled. When the user is logged in and may proceed, any
     * saved pending item is cleared; otherwise the URL and item are saved so navigation can resume
     * after the required step.
     */
    private static boolean openWithAccessHandler(AccessHandler accessHandler, String url, LaunchItem item) {
        NavigationAccessController.AuthenticationAction action = accessHandler.handleAccessToView(url, item);
        if(action == null) {
            return false;
        }

        if (AuthenticationHelper.isAuthenticated()
                && NavigationAccessController.AuthenticationAction.PROCEED_TO_CONTENT.equals(action)) {
            accessHandler.clear();
        } else {
            accessHandler.saveLastItem(url, item);
        }
        return true;
    }

    public interface NavigationDrawerActions {
        void setDrawerClosedAction(Runnable action);
    }

    public interface NavigationDrawerCallbacks extends NavigationDrawerActions {
        void closeDrawer();
    }
}
