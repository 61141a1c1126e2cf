/*
 * Bridge module exposed to JavaScript as "PhotoChallengeModule". Each React method sends a local
 * broadcast whose action matches a key in PCReminderReceiver. Static helpers build a fixed photo
 * challenge category and achievement rule, and make a matching entry in a text view open
 * PCReminderActivity.
 */
package com.pelnenix.bearing.react.photochallenge.reminder;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.pelnenix.bearing.client.ApplicationSettings;
import com.pelnenix.bearing.game.model.AchievementRule;
import com.pelnenix.bearing.game.model.Category;
import com.pelnenix.bearing.react.ReactModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactMethod;

import java.util.ArrayList;

public class PCReminderModule extends ReactModule {
    public static final String NAME = "PhotoChallengeModule";

    public PCReminderModule(ReactApplicationContext reactContext) {
        super(reactContext);
    }

    @Override
    public String getName() {
        return NAME;
    }

    @ReactMethod
    public void loadRules() {
        // setAction replaces the "PhotoChallengeReminder" action given to the constructor, so the
        // broadcast carries "load_rules". That action is one of the receiver's map keys and is
        // therefore in its filter.
        sendBroadcast(new Intent("PhotoChallengeReminder") {
            {
                setAction("load_rules");
            }
        });
    }

    @ReactMethod
    public void finish() {
        sendBroadcast(new Intent("PhotoChallengeReminder") {
            {
                // Likewise sent as "finish", which the receiver maps to finishing the activity.
                setAction("finish");
            }
        });
    }

    @ReactMethod
    public void launchCamera() {
        sendBroadcast(new Intent("PhotoChallengeReminder") {
            {
                // Sent as "launch_camera", which the receiver maps to
                // PCReminderActivity.launchCamera.
                setAction("launch_camera");
            }
        });
    }

    public static Category getEasterEggCategory() {
        return new Category("999", "Photo Challenge", 3);
    }

    public static void setupEasterEggEntry(final TextView entry) {
        // The listener is attached only when the "photo_challenge" feature is on and the entry's
        // text equals the rule name built by getEasterEggRule.
        if (ApplicationSettings.isFeatureEnabled("photo_challenge") && entry.getText().equals(getEasterEggRule().getName())) {
            entry.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Context context = entry.getContext();
                    // Starts the reminder with name "Take a photo!" and score 8, which
                    // PCReminderActivity later forwards to the submission screen.
                    Intent intent = new Intent(context, PCReminderActivity.class);
                    intent.putExtra("name", "Take a photo!");
                    intent.putExtra("score", 8);
                    context.startActivity(intent);
                }
            });
        }
    }

    public static ArrayList<AchievementRule> getEasterEggAchievementRule() {
        return new ArrayList<AchievementRule>() {
            {
                add(getEasterEggRule());
            }
        };
    }

    /**
     * Each call builds a new rule; its name is the value setupEasterEggEntry compares against.
     */
    private static AchievementRule getEasterEggRule() {
        return new AchievementRule() {
            {
                setName("Take a photo!");
                setPoints(5);
                setProgress(3);
                setTimes(7);
            }
        };
    }

}
