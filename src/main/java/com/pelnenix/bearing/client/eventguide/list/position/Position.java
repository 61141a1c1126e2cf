/*
 * A parcelable list row that pairs an int id with an int type.
 */
package com.pelnenix.bearing.client.eventguide.list.position;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A list row: an id (or a value) and its type (0 data, 1 header, 2 object, 3 placeholder).
 */
public class Position implements Parcelable {
    private final int id;
    private final int type;

    public Position(int id, int type) {
        this.id = id;
        this.type = type;
    }

    public int get() {
        return id;
    }

    public int getType() {
        return type;
    }

    /**
     * The id, boxed as an Integer.
     */
    public Object value() {
        return id;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The id is written first, then the type. createFromParcel reads them in the same order
        // because Java evaluates constructor arguments left to right, so swapping either side
        // would swap the two fields.
        dest.writeInt(id);
        dest.writeInt(type);
    }

    public static final Creator<Position> CREATOR = new Creator<Position>() {
        @Override
        public Position createFromParcel(Parcel source) {
            return new Position(source.readInt(), source.readInt());
        }

        @Override
        public Position[] newArray(int size) {
            return new Position[size];
        }
    };
}
