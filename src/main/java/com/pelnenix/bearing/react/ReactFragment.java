/*
 * Shows a React Native module in a ReactRootView. getInstance stores the module name, initial
 * properties and start flag in the fragment's arguments, and onCreateView reads them back. When
 * the flag is set, onCreateView builds a ReactInstanceManager with MainReactPackage and
 * BearingReactPackage and starts the module. The fragment's resume, pause and destroy are
 * forwarded to that manager. When the flag is false, the root view stays empty and the lifecycle
 * forwarding and showMenu do nothing.
 */
package com.pelnenix.bearing.react;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.facebook.react.LifecycleState;
import com.facebook.react.ReactInstanceManager;
import com.facebook.react.ReactRootView;
import com.facebook.react.modules.core.DefaultHardwareBackBtnHandler;
import com.facebook.react.shell.MainReactPackage;

/**
 * Shows a React Native module (its name and initial properties) in a root view. The React
 * application, which runs the app's JavaScript bundle, is started only when asked to.
 */
public class ReactFragment extends Fragment implements DefaultHardwareBackBtnHandler {
    /**
     * Stays null unless onCreateView started the React application; every use below checks for
     * null first.
     */
    private ReactInstanceManager reactInstanceManager;

    /**
     * The values go into the arguments Bundle rather than fields, so they survive when the system
     * recreates the fragment.
     */
    public static ReactFragment getInstance(String moduleName, Bundle initialProperties, boolean startReactApplication) {
        Bundle args = new Bundle();
        args.putString("module_name", moduleName);
        args.putBundle("initial_properties", initialProperties);
        args.putBoolean("start_react_application", startReactApplication);
        ReactFragment fragment = new ReactFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ReactRootView rootView = new ReactRootView(getActivity());
        if (getArguments().getBoolean("start_react_application")) {
            // Developer support is off, so the JavaScript is loaded from the packaged bundle
            // asset. The manager starts in the RESUMED state.
            reactInstanceManager = ReactInstanceManager.builder()
                    .setApplication(getActivity().getApplication())
                    .setBundleAssetName("index.android.bundle")
                    .setJSMainModuleName("index.android")
                    .addPackage(new MainReactPackage())
                    .addPackage(new BearingReactPackage())
                    .setUseDeveloperSupport(false)
                    .setInitialLifecycleState(LifecycleState.RESUMED)
                    .build();
            rootView.startReactApplication(reactInstanceManager, getArguments().getString("module_name"), getArguments().getBundle("initial_properties"));
        }
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        if (reactInstanceManager != null) {
            // Passing this as the back-button handler lets React call invokeDefaultOnBackPressed
            // when the JavaScript does not handle back.
            reactInstanceManager.onResume(getActivity(), this);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (reactInstanceManager != null) {
            reactInstanceManager.onPause();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The manager is destroyed with the fragment, in onDestroy, not when only the view is torn
        // down.
        if (reactInstanceManager != null) {
            reactInstanceManager.onDestroy();
        }
    }

    @Override
    public void invokeDefaultOnBackPressed() {
        // Hands back to the activity's own back handling when the React side does not consume it.
        getActivity().onBackPressed();
    }

    /**
     * The React application's menu.
     */
    public void showMenu() {
        if (reactInstanceManager != null) {
            reactInstanceManager.showDevOptionsDialog();
        }
    }
}
