/*
 * Records the user's game actions against the active event on a background thread. An action
 * arrives either through a direct call to registerPlayerAction or through a local broadcast from
 * triggerPlayerActionViaBroadcast, which needs no activity. The receiver is registered only
 * between onResume and onPause. A broadcast therefore reaches an activity while it is resumed, and
 * one sent while none is resumed is not counted.
 */
package com.pelnenix.bearing.client.global.controller;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Parcelable;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;

import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.eventguide.helper.ActiveEventHelper;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.game.model.PlayerAction;
import com.pelnenix.bearing.game.service.PlayerActions;

/**
 * Base of the app's activities: they count the user's actions in the game. Code without an
 * activity at hand broadcasts its actions, and the resumed activity counts them.
 */
public class BaseGameActivity extends AppCompatActivity {
    /**
     * The sender's intent and the receiver's filter must use this same action.
     */
    private static final String ACTION_PLAYER_ACTION = "com.pelnenix.playerAction";

    private final BroadcastReceiver playerActionReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Reads the extra back as the Parcelable it was put in as.
            registerPlayerAction((PlayerAction.TriggerName) intent.getParcelableExtra("trigger"));
        }
    };

    public static void triggerPlayerActionViaBroadcast(PlayerAction.TriggerName triggerName) {
        // The cast selects the Parcelable overload of putExtra. It throws at run time if a
        // TriggerName is not Parcelable.
        Intent intent = new Intent(ACTION_PLAYER_ACTION).putExtra("trigger", (Parcelable) triggerName);
        // Uses the application context, so callers without an activity can send.
        LocalBroadcastManager.getInstance(ApplicationDelegate.getContext()).sendBroadcast(intent);
    }

    /**
     * Counts the action in the game of this screen's event, in the background.
     */
    public void registerPlayerAction(final PlayerAction.TriggerName triggerName) {
        // The event is read on the calling thread. With no active event, the action is still
        // registered with a null event oid.
        Event event = ActiveEventHelper.getActiveEvent(this);
        final String eventOid = event != null ? event.getOid() : null;
        // Runs on the shared AsyncTask pool, which has several threads, so actions registered
        // close together may complete in any order.
        AsyncTask.THREAD_POOL_EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                PlayerActions.register(eventOid, triggerName);
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Paired with the unregister in onPause; without it, a paused activity would keep counting
        // broadcasts.
        LocalBroadcastManager.getInstance(this).registerReceiver(playerActionReceiver, new IntentFilter(ACTION_PLAYER_ACTION));
    }

    @Override
    protected void onPause() {
        super.onPause();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(playerActionReceiver);
    }
}
