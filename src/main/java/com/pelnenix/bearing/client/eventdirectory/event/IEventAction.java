package com.pelnenix.bearing.client.eventdirectory.event;

import com.pelnenix.bearing.client.model.LightWeightEvent;

/**
 * What a tap on an event row does.
 */
public interface IEventAction {
    /**
     * @param opened whether the event is downloaded, so it opens rather than downloads
     */
    void openEvent(LightWeightEvent event, boolean opened);

    /**
     * Rows offer this only for downloaded events.
     */
    void deleteEvent(LightWeightEvent event);
}
