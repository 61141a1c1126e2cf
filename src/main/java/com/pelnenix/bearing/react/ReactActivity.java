/*
 * Hosts a React Native screen as a ReactFragment inside the activity's container and links it to
 * native code through a local broadcast receiver. Subclasses name the module and supply the
 * receiver. The receiver is registered in onResume and unregistered in onPause, so messages are
 * handled only while the activity is in the foreground.
 */
package com.pelnenix.bearing.react;

import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.KeyEvent;
import android.widget.FrameLayout;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.widget.BaseToolbarActivity;

public abstract class ReactActivity extends BaseToolbarActivity {
    /**
     * Passed to each newly created ReactFragment. Because the field is static, a change made by
     * one subclass affects all fragments created afterwards.
     */
    protected static boolean startReactApplication = true;
    private LocalBroadcastManager localBroadcastManager;
    public static String FRAGMENT_TAG_PREFIX = "react_fragment_";
    /**
     * Set by addFragment during onCreate; onKeyUp relies on it being set.
     */
    private ReactFragment fragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addFragment();
    }

    /**
     * The tag is the prefix plus the module name. If the fragment manager already holds a fragment
     * with that tag, for example one restored after the activity is recreated, it is reused and
     * not added again, which avoids a second copy.
     */
    public void addFragment() {
        String fragmentTag = FRAGMENT_TAG_PREFIX+ getModuleName();
        ReactFragment existingFragment = (ReactFragment) getSupportFragmentManager().findFragmentByTag(fragmentTag);
        fragment = existingFragment != null ? existingFragment : ReactFragment.getInstance(getModuleName(), getInitialProperties(), startReactApplication);

        if (existingFragment == null) {
            FrameLayout container = (FrameLayout) findViewById(R.id.container);
            getSupportFragmentManager()
                    .beginTransaction()
                    .add(container.getId(), fragment, fragmentTag)
                    .commit();
        }
    }

    @Override
    protected int specifyContentViewId() {
        return R.layout.react_activity;
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (getMessageReceiver() != null) {
            getLocalBroadcastManager().unregisterReceiver(getMessageReceiver());
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        ReactBroadcastReceiver msgReceiver = getMessageReceiver();
        if (msgReceiver != null) {
            getLocalBroadcastManager().registerReceiver(msgReceiver, msgReceiver.getIntentFilter());
        }
    }

    /**
     * The Menu Key opens the React fragment's menu.
     */
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_MENU) {
            fragment.showMenu();
            return true;
        }

        return super.onKeyUp(keyCode, event);
    }

    /**
     * Fetched lazily once and cached, so registering and unregistering use the same manager.
     */
    protected LocalBroadcastManager getLocalBroadcastManager() {
        if (localBroadcastManager != null) {
            return this.localBroadcastManager;
        } else {
            return localBroadcastManager = LocalBroadcastManager.getInstance(this);
        }
    }

    /**
     * By default no initial props are passed; override this to hand a Bundle to the module.
     */
    protected Bundle getInitialProperties() {
        return null;
    }

    protected abstract String getModuleName();

    protected abstract ReactBroadcastReceiver getMessageReceiver();
}
