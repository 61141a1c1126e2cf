package com.pelnenix.bearing.client.eventguide.myschedule;

/**
 * What the user can do next with a session or appointment of the schedule.
 */
public enum AvailableAction {
    /**
     * Declaration order fixes each ordinal, so reordering changes ordinal() values.
     */
    NO_AVAILABLE_ACTION,
    ADD_TO_SCHEDULE,
    REMOVE_FROM_SCHEDULE,
    CHECKIN,
    CHECKED_IN
}
