/*
 * Holds the trigger names the game counts as a Parcelable enum, so a trigger can travel in an
 * Intent or Bundle. A constant is written as its name and read back with valueOf.
 */
package com.pelnenix.bearing.game.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Something the user does that the game counts.
 */
public class PlayerAction {

    /**
     * The game's names for the actions; rules name the triggers they count.
     */
    public enum TriggerName implements Parcelable {
        /**
         * These names are stored and sent as trigger_name and matched against the rules, so
         * renaming one changes what is stored and matched.
         */
        VIEW_SESSION_DETAIL,
        ADD_SESSION,
        SOCIAL_SHARE,
        SIGNUP_LOGIN,
        VIEW_YOUR_PROFILE,
        ACTIVITY_FEED_POST_PHOTO;

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(name());
        }

        public static final Creator<TriggerName> CREATOR = new Creator<TriggerName>() {
            @Override
            public TriggerName createFromParcel(Parcel source) {
                // valueOf throws IllegalArgumentException for a name that no constant has.
                return TriggerName.valueOf(source.readString());
            }

            @Override
            public TriggerName[] newArray(int size) {
                return new TriggerName[size];
            }
        };
    }
}
