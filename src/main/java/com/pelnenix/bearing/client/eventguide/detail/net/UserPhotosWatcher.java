package com.pelnenix.bearing.client.eventguide.detail.net;

import com.pelnenix.bearing.client.model.Asset;

import java.util.List;

/**
 * Told when a session's user photos have been fetched, or could not be.
 */
public interface UserPhotosWatcher {
    void photosFinishedDownloading(List<Asset> photos);

    /**
     * Called instead of photosFinishedDownloading when the fetch fails; error is the reason as
     * text.
     */
    void photosFinishedDownloadingWithError(String error);
}
