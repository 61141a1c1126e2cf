package com.pelnenix.bearing.client.eventguide.detail.alertbanner;

/**
 * Takes the taps on a banner and on its dismiss button.
 */
public interface AlertBannerCallback {
    void onBannerClick();

    /**
     * The dismiss button's tap, as opposed to a tap on the banner itself.
     */
    void onDismiss();
}
