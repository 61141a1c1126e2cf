/*
 * Holds one flag, whether a player action should still be registered, and carries it across a
 * Parcel as an int. isGameEnabled separately reads the selected event's game_info row through the
 * content resolver.
 */
package com.pelnenix.bearing.game;

import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;

import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.ApplicationSettings;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.game.content.GameContentProvider;

/**
 * Whether the game runs for the selected event, and whether a screen still has to count its view.
 */
public class GameState implements Parcelable {
    /**
     * True until setRegisterPlayerAction turns it off; the value survives a Parcel round trip.
     */
    private boolean registerPlayerAction = true;

    public GameState() {
    }

    /**
     * On when the build has the game and the selected event's game is enabled.
     */
    public boolean isGameEnabled() {
        String eventOid = Event.getSelectedEventOid();
        // Returns false before any query when the game feature is off or no event is selected.
        if (!ApplicationSettings.isFeatureEnabled("game") || eventOid == null) {
            return false;
        }
        try (Cursor cursor = ApplicationDelegate.getContext().getContentResolver().query(GameContentProvider.getUri("game_info"),
                new String[]{"enabled"}, "event_oid = ?", new String[]{eventOid}, null)) {
            // Only the first matching row counts. No row, a null cursor or any value other than 1
            // gives false; for example, enabled 0 or 2 both mean off.
            return cursor != null && cursor.moveToFirst() && cursor.getInt(0) == 1;
        }
    }

    public boolean shouldRegisterPlayerAction() {
        return registerPlayerAction;
    }

    public void setRegisterPlayerAction(boolean registerPlayerAction) {
        this.registerPlayerAction = registerPlayerAction;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Written as 1 or 0 and read back in createFromParcel with == 1, so the two must stay in
        // step.
        dest.writeInt(registerPlayerAction ? 1 : 0);
    }

    public static final Creator<GameState> CREATOR = new Creator<GameState>() {
        @Override
        public GameState createFromParcel(Parcel source) {
            GameState state = new GameState();
            state.registerPlayerAction = source.readInt() == 1;
            return state;
        }

        @Override
        public GameState[] newArray(int size) {
            return new GameState[size];
        }
    };
}
