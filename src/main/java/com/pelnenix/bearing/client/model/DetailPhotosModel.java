/*
 * DetailPhotosModel holds two photo lists for a detail page, each null until loaded so the page
 * can tell loaded from empty, and hands them out merged with planner photos first. It also carries
 * the callback for the add-photo tap, but parcelling saves only the two lists in a fixed order, so
 * a model recreated from a parcel has a null callback until it is set again.
 */
package com.pelnenix.bearing.client.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.pelnenix.bearing.client.eventguide.detail.adapter.SessionDetailMainCallback;

import java.util.ArrayList;
import java.util.List;

/**
 * The photos of a detail page: the planner's, from the event, and the users', fetched from the
 * hub. The callback takes the user's tap on the add-photo button.
 */
public class DetailPhotosModel implements Parcelable {
    private List<Asset> plannerCreatedPhotos;
    private List<Asset> userCreatedPhotos;
    private SessionDetailMainCallback sessionDetailMainCallback;

    public DetailPhotosModel() {
    }

    public boolean isPlannerPhotosLoaded() {
        return plannerCreatedPhotos != null;
    }

    public void setPlannerCreatedPhotos(List<Asset> photos) {
        plannerCreatedPhotos = photos;
    }

    public int plannerPhotosCount() {
        // An unloaded list counts as zero photos.
        return plannerCreatedPhotos != null ? plannerCreatedPhotos.size() : 0;
    }

    public boolean isUserPhotosLoaded() {
        return userCreatedPhotos != null;
    }

    public void clearUserCreatedPhotos() {
        // Puts the user photos back to the not-loaded state rather than to an empty list.
        userCreatedPhotos = null;
    }

    public void setUserCreatedPhotos(List<Asset> photos) {
        userCreatedPhotos = photos;
    }

    /**
     * The planner's photos, then the users'.
     */
    public List<Asset> getAllPhotos() {
        // A new list on each call, so callers may change it without touching the model's lists.
        List<Asset> photos = new ArrayList<>();
        if (plannerCreatedPhotos != null) {
            photos.addAll(plannerCreatedPhotos);
        }
        if (userCreatedPhotos != null) {
            photos.addAll(userCreatedPhotos);
        }
        return photos;
    }

    public SessionDetailMainCallback getSessionDetailMainCallback() {
        return sessionDetailMainCallback;
    }

    public void setSessionDetailMainCallback(SessionDetailMainCallback callback) {
        sessionDetailMainCallback = callback;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The planner list is written first and read back first; a null list is written as null
        // and comes back null, keeping the loaded state.
        dest.writeTypedList(plannerCreatedPhotos);
        dest.writeTypedList(userCreatedPhotos);
    }

    public static final Creator<DetailPhotosModel> CREATOR = new Creator<DetailPhotosModel>() {
        @Override
        @SuppressWarnings("unchecked")
        public DetailPhotosModel createFromParcel(Parcel source) {
            DetailPhotosModel model = new DetailPhotosModel();
            // Elements are rebuilt by SyncObject.CREATOR; the double cast only retypes the list
            // for the compiler.
            model.plannerCreatedPhotos = (List<Asset>) (List<?>) source.createTypedArrayList(SyncObject.CREATOR);
            model.userCreatedPhotos = (List<Asset>) (List<?>) source.createTypedArrayList(SyncObject.CREATOR);
            return model;
        }

        @Override
        public DetailPhotosModel[] newArray(int size) {
            return new DetailPhotosModel[size];
        }
    };
}
