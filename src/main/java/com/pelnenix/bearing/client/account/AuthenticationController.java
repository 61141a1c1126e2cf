package com.pelnenix.bearing.client.account;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.widget.Toast;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.global.controller.BaseWebViewActivity;
import com.pelnenix.bearing.client.model.User;

/**
 * The sign-in (or sign-up) page. When the page redirects to the app's callback, the code it
 * carries is exchanged for a token in the background, the user is fetched, and the screen closes
 * with RESULT_OK (RESULT_CANCELED when the sign-in failed), handing back its extras.
 */
public class AuthenticationController extends BaseWebViewActivity {

    @Override
    protected void onStartup(Bundle args) {
        setTitle(R.string.login_title);
        showCancelButton();
        // args may be null; then the sign-in page opens with no event and no inactivity timeout.
        String url = args != null && "signup".equals(args.getString("auth_action"))
                ? AuthenticationHelper.buildSignUpUrl()
                : AuthenticationHelper.buildAuthorizationUrl(null, args != null ? args.getString("event_oid") : null,
                args != null && args.getBoolean("inactivityTimeout"));
        getWebView().loadUrl(url);
    }

    @Override
    public boolean shouldInterceptUrl(String url) {
        // The web view loads any other URL as usual.
        if (!url.startsWith(AuthenticationHelper.buildRedirectUrl())) {
            return false;
        }
        final Uri response = Uri.parse(url);
        new AsyncTask<Void, Void, Boolean>() {
            @Override
            protected Boolean doInBackground(Void... params) {
                // The user is fetched synchronously, so this work must stay off the main thread.
                boolean signedIn = new AuthenticationHelper().authenticateWithHubResponseUri(response);
                if (signedIn) {
                    User.getInstance().updateSynchronously();
                }
                return signedIn;
            }

            @Override
            protected void onPostExecute(Boolean signedIn) {
                if (signedIn) {
                    // Hands back the extras the screen was started with.
                    setResult(Activity.RESULT_OK, new Intent().putExtras(getIntent()));
                } else {
                    Toast.makeText(AuthenticationController.this, R.string.login_failed_toast, Toast.LENGTH_SHORT).show();
                    setResult(Activity.RESULT_CANCELED);
                }
                finish();
            }
        }.execute();
        // Returns true as soon as the redirect is seen, so the web view never loads the callback
        // URL.
        return true;
    }
}
