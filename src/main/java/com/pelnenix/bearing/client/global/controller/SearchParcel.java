/*
 * Holds a screen's search state and writes it into a Parcel so the state can be put in saved state
 * and rebuilt. writeToParcel and createFromParcel must handle the fields in the same order.
 */
package com.pelnenix.bearing.client.global.controller;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A screen's search state, kept across recreation: whether the search view is open and the text
 * being searched for.
 */
public class SearchParcel implements Parcelable {
    private boolean searchExpanded;
    private String ongoingSearch;

    public SearchParcel() {
    }

    public boolean isSearchExpanded() {
        return searchExpanded;
    }

    public void setSearchExpanded(boolean searchExpanded) {
        this.searchExpanded = searchExpanded;
    }

    public String getOngoingSearch() {
        return ongoingSearch;
    }

    public void setOngoingSearch(String ongoingSearch) {
        this.ongoingSearch = ongoingSearch;
    }

    @Override
    public int describeContents() {
        // No file descriptors are written, so there are no special contents.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The flag is written as an int, 1 or 0, and read back as true only for 1.
        dest.writeInt(searchExpanded ? 1 : 0);
        // writeString accepts null, so a missing search text comes back as null.
        dest.writeString(ongoingSearch);
    }

    public static final Creator<SearchParcel> CREATOR = new Creator<SearchParcel>() {
        @Override
        public SearchParcel createFromParcel(Parcel source) {
            SearchParcel parcel = new SearchParcel();
            // Read in the order writeToParcel wrote them: the flag, then the text. Reordering
            // either side would misread the parcel.
            parcel.searchExpanded = source.readInt() == 1;
            parcel.ongoingSearch = source.readString();
            return parcel;
        }

        @Override
        public SearchParcel[] newArray(int size) {
            return new SearchParcel[size];
        }
    };
}
