/*
 * Maps the three actions sent by PCReminderModule ("finish", "load_rules", "launch_camera") to the
 * matching PCReminderActivity calls. It also listens under the "PhotoChallengeReminder" action.
 */
package com.pelnenix.bearing.react.photochallenge.reminder;

import com.pelnenix.bearing.react.ReactBroadcastReceiver;

import java.util.HashMap;

public class PCReminderReceiver extends ReactBroadcastReceiver<PCReminderActivity>{

    public PCReminderReceiver(PCReminderActivity activity) {
        super(activity);
    }

    @Override
    protected HashMap<String, Runnable> getActionMap() {
        // A fresh map is built on each call; the base class calls this for every broadcast and
        // again when it builds the filter.
        HashMap<String, Runnable> actionMap = new HashMap<>();

        actionMap.put("finish", new Runnable() {
            @Override
            public void run() {
                // The reference is not null-checked here; the code relies on onReceive having
                // already returned early when the activity is gone.
                activityRef.get().finish();
            }
        });

        actionMap.put("load_rules", new Runnable() {
            @Override
            public void run() {
                activityRef.get().loadRules();
            }
        });

        actionMap.put("launch_camera", new Runnable() {
            @Override
            public void run() {
                activityRef.get().launchCamera();
            }
        });


        return actionMap;
    }

    @Override
    protected String getIntentFilterAction() {
        return "PhotoChallengeReminder";
    }
}
