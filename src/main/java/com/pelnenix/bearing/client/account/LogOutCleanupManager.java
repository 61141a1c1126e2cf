package com.pelnenix.bearing.client.account;

import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.model.AppSetting;
import com.pelnenix.bearing.client.model.User;
import com.pelnenix.bearing.client.model.UserProfile;
import com.pelnenix.bearing.game.model.Player;
import com.pelnenix.bearing.net.httpclient.CompassHttpClient;

/**
 * Removes what the device keeps of a signed-in user.
 */
public class LogOutCleanupManager {

    /**
     * Signs out everywhere: tells the server, then drops the app token, every event profile, the
     * stored user and the game player.
     */
    public void clean() {
        // The server is told only while a token is held; the local cleanup below runs either way.
        if (AuthenticationHelper.isAuthenticated()) {
            // A synchronous request, so clean() must run off the main thread.
            CompassHttpClient.getInstance().synchronousGet(new AuthenticationHelper().buildLogOutUrl());
        }
        AuthenticationHelper.clearAccessToken();
        for (UserProfile profile : UserProfile.findByCriteria(UserProfile.class, null)) {
            profile.delete();
        }
        User.getInstance().clearCachedProfile(null);
        Player.clearCurrentPlayer(ApplicationDelegate.getContext().getContentResolver());
        // Reloaded last, after every stored profile is gone.
        User.getInstance().reload();
    }

    /**
     * Signs out of one event (of the app when the oid is null).
     */
    public void clean(String eventOid) {
        if (eventOid == null) {
            clean();
            return;
        }
        User.getInstance().clearEventProfile(eventOid);
        User.getInstance().reload();
    }
}
