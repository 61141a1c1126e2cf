/*
 * Carries the user's choices for one post from the screens to SocialSharingHandler.share, which
 * copies each field into the stored item and the share metric. Items start from build with a share
 * type and, optionally, the entity they are about; the rest is set afterwards.
 */
package com.pelnenix.bearing.client.socialsharing.models;

import android.graphics.Bitmap;
import android.net.Uri;

import com.pelnenix.bearing.client.model.CompassItem;
import com.pelnenix.bearing.client.socialsharing.handlers.SocialNetworkSelectionHandler;

/**
 * What the user shares: an entity of the event (by table and oid), or a photo of it.
 */
public class SharedItem {
    /**
     * Together with entityOid, names the entity the post is about; both are null when the item is
     * built with only a share type.
     */
    private String entityTableName;
    private String entityOid;
    /**
     * Only its path is used, as the photo post's attachment path.
     */
    private Uri imagePath;
    /**
     * PHOTO makes share post a photo with an upload; any other type posts a plain share.
     */
    private CompassItem.ShareType shareType;
    private Bitmap imageThumbnail;
    /**
     * Null leaves the network parameter out of the share metric.
     */
    private SocialNetworkSelectionHandler socialNetworkSelection;
    private String message;

    public static SharedItem build(CompassItem.ShareType shareType) {
        return build(null, null, shareType);
    }

    public static SharedItem build(String entityTableName, String entityOid, CompassItem.ShareType shareType) {
        SharedItem item = new SharedItem();
        item.entityTableName = entityTableName;
        item.entityOid = entityOid;
        item.shareType = shareType;
        return item;
    }

    public String getEntityTableName() {
        return entityTableName;
    }

    public void setEntityTableName(String entityTableName) {
        this.entityTableName = entityTableName;
    }

    public String getEntityOid() {
        return entityOid;
    }

    public void setEntityOid(String entityOid) {
        this.entityOid = entityOid;
    }

    public Uri getImagePath() {
        return imagePath;
    }

    public void setImagePath(Uri imagePath) {
        this.imagePath = imagePath;
    }

    public CompassItem.ShareType getShareType() {
        return shareType;
    }

    public void setShareType(CompassItem.ShareType shareType) {
        this.shareType = shareType;
    }

    public void setImageThumbnail(Bitmap imageThumbnail) {
        this.imageThumbnail = imageThumbnail;
    }

    public SocialNetworkSelectionHandler getSocialNetworkSelection() {
        return socialNetworkSelection;
    }

    public void setSocialNetworkSelection(SocialNetworkSelectionHandler socialNetworkSelection) {
        this.socialNetworkSelection = socialNetworkSelection;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }
}
