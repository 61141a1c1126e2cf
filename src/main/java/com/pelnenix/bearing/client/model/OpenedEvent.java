package com.pelnenix.bearing.client.model;

/**
 * The event the guide has open: the selected event unless another is given. Saving it makes it the
 * selected event.
 */
public class OpenedEvent {
    private final Event event;

    /**
     * Reads the selected event once; later changes to the selection don't affect this object.
     */
    public OpenedEvent() {
        this(Event.getSelectedEvent());
    }

    public OpenedEvent(Event event) {
        this.event = event;
    }

    /**
     * With no event the name is empty, the home is null and both features read as off.
     */
    public String getName() {
        return event != null ? event.getName() : "";
    }

    public String getDefaultHome() {
        return event != null ? event.getDefaultHome() : null;
    }

    public boolean isMyStuffEnabled() {
        return event != null && event.isMyStuffEnabled();
    }

    public boolean isAllSocialEnabled() {
        return event != null && event.isAllSocialEnabled();
    }

    /**
     * Does nothing when there is no event, so the selection never becomes null here.
     */
    public void save() {
        if (event != null) {
            Event.setSelectedEvent(event);
        }
    }
}
