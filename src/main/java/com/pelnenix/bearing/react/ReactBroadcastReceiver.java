/*
 * Dispatches local broadcasts to an activity by mapping each intent action to a Runnable supplied
 * by the subclass. The activity is held only weakly, so a registered receiver does not keep it
 * alive, and broadcasts that arrive after it is gone are ignored.
 */
package com.pelnenix.bearing.react;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import java.lang.ref.WeakReference;
import java.util.HashMap;

public abstract class ReactBroadcastReceiver<T extends Activity> extends BroadcastReceiver {
    protected WeakReference<T> activityRef;

    public ReactBroadcastReceiver(T context) {
        activityRef = new WeakReference<T>(context);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        T activity = activityRef.get();
        if (activity == null) return;
        // The map is requested again for every broadcast; actions missing from it do nothing.
        HashMap<String, Runnable> actionMap = getActionMap();
        String action = intent.getAction();
        if (actionMap.containsKey(action)) {
            Runnable runnable = actionMap.get(action);
            runnable.run();
        }
    }

    protected abstract HashMap<String, Runnable> getActionMap();

    protected abstract String getIntentFilterAction();

    /**
     * Matches the subclass's base action plus every key of the action map. For example, a base
     * action "X" with keys "a" and "b" gives a filter for three actions.
     */
    public IntentFilter getIntentFilter() {
        IntentFilter filter = new IntentFilter(getIntentFilterAction());
        for(String action : getActionMap().keySet()) {
            filter.addAction(action);
        }
        return filter;
    }
}
