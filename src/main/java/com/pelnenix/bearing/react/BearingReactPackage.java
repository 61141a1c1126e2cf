/*
 * Registers the app's own React Native pieces: one native module, PCReminderModule, and no
 * JavaScript modules or view managers.
 */
package com.pelnenix.bearing.react;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.JavaScriptModule;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ViewManager;
import com.pelnenix.bearing.react.photochallenge.reminder.PCReminderModule;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The app's native modules for its React screens.
 */
public class BearingReactPackage implements ReactPackage {

    @Override
    public List<NativeModule> createNativeModules(ReactApplicationContext reactContext) {
        List<NativeModule> modules = new ArrayList<>();
        // A new PCReminderModule is made on each call, bound to the React context passed in.
        modules.add(new PCReminderModule(reactContext));
        return modules;
    }

    @Override
    public List<Class<? extends JavaScriptModule>> createJSModules() {
        return Collections.emptyList();
    }

    @Override
    public List<ViewManager> createViewManagers(ReactApplicationContext reactContext) {
        // Returns an empty list, so React screens get no native views from this package.
        return Collections.emptyList();
    }
}
