/*
 * Holds a fixed text with a changeable expanded flag and carries both through an Android Parcel,
 * so the collapsed or expanded state survives being passed between components. writeToParcel
 * writes the text and then the flag, and CREATOR reads them back in that same order.
 */
package com.pelnenix.bearing.client.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A text shown collapsed until the user expands it.
 */
public class ExpandableText implements Parcelable {
    private final String text;
    private boolean expanded;

    public ExpandableText(String text) {
        this.text = text;
    }

    public String getText() {
        return text;
    }

    public boolean isExpanded() {
        return expanded;
    }

    public void setExpanded(boolean expanded) {
        this.expanded = expanded;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(text);
        // The flag is written as an int because the read side compares it with 1; any other value
        // reads back as collapsed.
        dest.writeInt(expanded ? 1 : 0);
    }

    public static final Creator<ExpandableText> CREATOR = new Creator<ExpandableText>() {
        @Override
        public ExpandableText createFromParcel(Parcel source) {
            ExpandableText text = new ExpandableText(source.readString());
            text.expanded = source.readInt() == 1;
            return text;
        }

        @Override
        public ExpandableText[] newArray(int size) {
            return new ExpandableText[size];
        }
    };
}
