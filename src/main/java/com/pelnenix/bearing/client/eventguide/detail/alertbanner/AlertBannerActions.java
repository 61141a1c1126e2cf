package com.pelnenix.bearing.client.eventguide.detail.alertbanner;

/**
 * A banner that decides whether it shows, and can be dismissed for good.
 */
public interface AlertBannerActions {
    /**
     * True when the banner is to be shown now.
     */
    boolean shouldDisplay();

    /**
     * After this, shouldDisplay is expected to return false.
     */
    void dismiss();
}
