/*
 * Base class for React Native bridge modules that signal native screens by sending local
 * broadcasts through the application context. Those broadcasts stay within the app process and
 * reach receivers such as those registered by ReactActivity.
 */
package com.pelnenix.bearing.react;

import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;

public abstract class ReactModule extends ReactContextBaseJavaModule {

    public ReactModule(ReactApplicationContext reactContext) {
        super(reactContext);
    }

    @Override
    public abstract String getName();

    protected void sendBroadcast(Intent intent) {
        LocalBroadcastManager.getInstance(getReactApplicationContext().getApplicationContext()).sendBroadcast(intent);
    }
}
