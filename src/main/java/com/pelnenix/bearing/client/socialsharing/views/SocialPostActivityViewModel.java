/*
 * Holds the draft post's text, character limit, the photo fragment's view model and the target
 * entity. It exposes derived values for data binding: remaining characters, colours and whether
 * submitting is allowed. getSharedItem turns that state into the item to share. Each setter that
 * changes the text or the photo state notifies the bindings that depend on it.
 */
package com.pelnenix.bearing.client.socialsharing.views;

import android.databinding.BaseObservable;
import android.graphics.Bitmap;
import android.net.Uri;
import android.text.TextUtils;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.model.CompassItem;
import com.pelnenix.bearing.client.model.SocialNetwork;
import com.pelnenix.bearing.client.socialsharing.handlers.SocialNetworkSelectionHandler;
import com.pelnenix.bearing.client.socialsharing.models.SharedItem;

public class SocialPostActivityViewModel extends BaseObservable {

    private String text;
    private int charCountLimit;
    private SocialPostPhotoFragmentViewModel fragmentViewModel;
    private String entityTableName;
    private String entityOid;

    public SocialPostActivityViewModel(int charCountLimit) {
        this.charCountLimit = charCountLimit;
    }

    /**
     * Builds a new item on each call, with only the COMPASS network selected. It uses type PHOTO
     * with the photo's uri and thumbnail when a photo uri exists, otherwise ENTITY. Message and
     * entity fields are set in both cases.
     */
    public SharedItem getSharedItem() {
        SocialNetworkSelectionHandler socialNetworkSelectionHandler = new SocialNetworkSelectionHandler();
        String networkName = SocialNetwork.COMPASS.name().toUpperCase(ApplicationDelegate.SERVER_LOCALE);
        socialNetworkSelectionHandler.addNetwork(networkName);

        SharedItem sharedItem;
        if (hasPhoto()) {
            sharedItem = SharedItem.build(CompassItem.ShareType.PHOTO);
            sharedItem.setImagePath(getPhotoUri());
            sharedItem.setImageThumbnail(getThumbnail());
        } else {
            sharedItem = SharedItem.build(CompassItem.ShareType.ENTITY);
        }

        sharedItem.setSocialNetworkSelection(socialNetworkSelectionHandler);
        sharedItem.setMessage(getText());
        sharedItem.setEntityTableName(entityTableName);
        sharedItem.setEntityOid(entityOid);
        return sharedItem;
    }

    public void setFragmentViewModel(SocialPostPhotoFragmentViewModel viewModel) {
        fragmentViewModel = viewModel;
        // Only the submit button depends on the photo, so the character-count properties are not
        // notified.
        notifySubmitButtonChanged();
    }

    public SocialPostPhotoFragmentViewModel getFragmentViewModel() {
        return fragmentViewModel;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
        // Text affects both the remaining count and whether submit is allowed, so both groups are
        // notified.
        notifyCharCountChanged();
        notifySubmitButtonChanged();
    }

    public void setEntityTableName(String entityTableName) {
        this.entityTableName = entityTableName;
    }

    public void setEntityOid(String entityOid) {
        this.entityOid = entityOid;
    }

    public int getCharCountTextColor() {
        // Zero remaining still counts as fine. With a limit of 140, 141 characters give -1 and the
        // colour turns red.
        return getCharCount() >= 0 ? R.color.cc_medium_dark_grey : R.color.cc_error_red;
    }

    public boolean isSubmitButtonEnabled() {
        // A photo alone with empty text is enabled. Text over the limit disables the button even
        // when a photo is attached.
        boolean enoughContent = hasText() || hasPhoto();
        return enoughContent && !textExceedsLimit();
    }

    public int getSubmitButtonBackgroundColor() {
        return isSubmitButtonEnabled() ? R.color.list_section_header_base : R.color.session_detail_checkin_disabled;
    }

    public int getSubmitButtonTextColor() {
        return isSubmitButtonEnabled() ? R.color.list_section_header_text : R.color.session_detail_checked_in_text;
    }

    private Uri getPhotoUri() {
        // Dereferences fragmentViewModel without a check, and is reached only from getSharedItem
        // after hasPhoto returned true.
        return fragmentViewModel.getUri();
    }

    private Bitmap getThumbnail() {
        return fragmentViewModel.getThumbnail();
    }

    private boolean hasPhoto() {
        // A fragment view model without a uri does not count as a photo.
        return fragmentViewModel != null && fragmentViewModel.getUri() != null;
    }

    private boolean hasText() {
        // Null and "" both count as no text; whitespace counts as text.
        return !TextUtils.isEmpty(text);
    }

    public int getCharCount() {
        // A null text counts as length zero, so the full limit remains.
        int textLength = text != null ? text.length() : 0;
        return charCountLimit - textLength;
    }

    private boolean textExceedsLimit() {
        return getCharCount() < 0;
    }

    // data binding property ids
    private void notifyCharCountChanged() {
        notifyPropertyChanged(2);
        notifyPropertyChanged(3);
    }

    // data binding property ids
    private void notifySubmitButtonChanged() {
        notifyPropertyChanged(20);
        notifyPropertyChanged(21);
        notifyPropertyChanged(22);
    }

}
