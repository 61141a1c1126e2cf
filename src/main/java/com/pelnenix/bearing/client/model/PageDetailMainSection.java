/*
 * Holds the name, picture url and text shown at the top of a page's detail. It is built through
 * the nested Builder and carried between Android components as a Parcel. writeToParcel writes the
 * three strings in one order, and CREATOR reads them back through the Builder in that order, so
 * the two must change together.
 */
package com.pelnenix.bearing.client.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * The top of a page's detail: its name, picture and text.
 */
public class PageDetailMainSection implements Parcelable {
    private String name;
    private String imageUrl;
    private String description;

    public String getName() {
        return name;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public String getDescription() {
        return description;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(name);
        dest.writeString(imageUrl);
        dest.writeString(description);
    }

    public static final Creator<PageDetailMainSection> CREATOR = new Creator<PageDetailMainSection>() {
        @Override
        public PageDetailMainSection createFromParcel(Parcel source) {
            // Java evaluates the chained calls left to right, so the reads happen in the written
            // order: name, imageUrl, description.
            return new Builder().name(source.readString()).imageUrl(source.readString()).description(source.readString()).build();
        }

        @Override
        public PageDetailMainSection[] newArray(int size) {
            return new PageDetailMainSection[size];
        }
    };

    public static class Builder {
        /**
         * Each Builder fills one instance, and build returns that same object.
         */
        private final PageDetailMainSection section = new PageDetailMainSection();

        public Builder name(String name) {
            section.name = name;
            return this;
        }

        public Builder imageUrl(String imageUrl) {
            section.imageUrl = imageUrl;
            return this;
        }

        public Builder description(String description) {
            section.description = description;
            return this;
        }

        public PageDetailMainSection build() {
            return section;
        }
    }
}
