package com.pelnenix.bearing.client.eventguide.controller;

/**
 * A screen whose orientation ScreenLocker decides.
 */
public interface IScreenLockable {
    /**
     * Applies the screen's orientation lock again.
     */
    void updateLockState();
}
