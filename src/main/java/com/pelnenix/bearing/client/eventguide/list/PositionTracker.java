/*
 * Maps each row index of a list to a typed entry (data, header, object or placeholder), kept in
 * insertion order. Data rows and header rows are also counted separately. The add methods append
 * entries, the is-methods and getters read by row index, and clear() resets the list and both
 * counts together. The state can be written to a Parcel and read back. The exposed mutex lets
 * callers lock while they fill and read the tracker, since no method here takes a lock itself.
 */
package com.pelnenix.bearing.client.eventguide.list;

import android.os.Parcel;
import android.os.Parcelable;

import com.pelnenix.bearing.client.eventguide.list.position.Position;

import java.util.ArrayList;
import java.util.List;

public class PositionTracker implements Parcelable {
    private List<Position> positions;
    private int dataCount;
    private int headerCount;
    private final Object mutex = new Object();

    public Object getMutex(){
        return mutex;
    }

    public PositionTracker(){
        positions = new ArrayList<Position>();
    }

    /* Parcelable */
    public PositionTracker(Parcel input){
        positions = new ArrayList<Position>();
        // These must be read in the same order writeToParcel writes them: data count, header
        // count, then the list.
        dataCount = input.readInt();
        headerCount = input.readInt();
        input.readList(positions, getClass().getClassLoader());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(dataCount);
        dest.writeInt(headerCount);
        dest.writeList(positions);
    }

    public static final Parcelable.Creator<PositionTracker> CREATOR = new Parcelable.Creator<PositionTracker>() {
        public PositionTracker createFromParcel(Parcel in) {
            return new PositionTracker(in);
        }

        public PositionTracker[] newArray(int size) {
            return new PositionTracker[size];
        }
    };

    /* Contract */
    // Position types: 0 = data, 1 = header, 2 = object, 3 = placeholder

    public void addData(int dataId){
        // Each add also bumps its counter, so getDataCount and getHeaderCount stay in step with
        // the list until clear(). Placeholders show up only in size().
        dataCount ++;
        positions.add(new Position(dataId, 0));
    }

    public void addHeader(int headerId){
        headerCount ++;
        positions.add(new Position(headerId, 1));
    }

    public void addPlaceHolder(int placeHolderType) {
        positions.add(new Position(placeHolderType, 3));
    }

    public boolean isData(int index){
        return 0 == positions.get(index).getType();
    }

    public boolean isObject(int index){ return 2 == positions.get(index).getType(); }

    public boolean isHeader(int index){
        return 1 == positions.get(index).getType();
    }

    public boolean isPlaceHolder(int index) {
        return 3 == positions.get(index).getType();
    }

    public int get(int index){
        // Only an index past the end gives -1; a negative index still reaches List.get and throws.
        if (positions.size() > index) {
            Position position = positions.get(index);
            return position.get();
        }

        return -1;
    }

    public int getHeaderPositionAt(int index) {
        // Gives -1 both past the end and for a row that is not a header.
        if (positions.size() > index) {
            Position position = positions.get(index);
            return isHeader(index) ? position.get() : -1;
        }

        return -1;
    }

    public Object getObjectAt(int index){
        // Gives null for a row of another type; past the end it gives the boxed Integer -1.
        if (positions.size() > index){
            Position position = positions.get(index);
            return isObject(index) ? position.value() : null;
        }

        return -1;
    }

    public Integer getPlaceHolderEnumAt(int index) {
        // The row type is not checked, so this also returns values of data and header rows; past
        // the end it gives -1.
        return get(index);
    }

    public int size(){
        return positions.size();
    }

    public int getHeaderCount(){
        return headerCount;
    }

    public int getDataCount(){
        return dataCount;
    }

    public void clear(){
        headerCount = 0;
        dataCount = 0;
        positions.clear();
    }
}
