package com.pelnenix.bearing.client.eventguide.detail.model;

import android.databinding.ObservableField;

import com.pelnenix.bearing.client.model.ScheduleItem;
import com.pelnenix.bearing.client.model.ScheduleItemInvitee;

/**
 * An appointment of the user's schedule as its detail shows it, with the user's answer, which the
 * detail observes.
 */
public class Appointment {
    private final ScheduleItem scheduleItem;
    /**
     * Public and observable so that bindings update when the answer is set.
     */
    public final ObservableField<ScheduleItemInvitee.State> appointmentState = new ObservableField<>();

    public Appointment(ScheduleItem scheduleItem) {
        this.scheduleItem = scheduleItem;
        ScheduleItemInvitee me = scheduleItem.getMe();
        // Null when the user is not among the invitees.
        appointmentState.set(me != null ? me.getState() : null);
    }

    public ScheduleItem getScheduleItem() {
        return scheduleItem;
    }

    public String getName() {
        return scheduleItem.getName();
    }

    public String getLocation() {
        return scheduleItem.getLocation();
    }

    /**
     * A mandatory appointment can't be declined.
     */
    public boolean isMandatory() {
        return scheduleItem.isMandatory();
    }
}
