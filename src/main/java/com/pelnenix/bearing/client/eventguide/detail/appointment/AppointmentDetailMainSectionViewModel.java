/*
 * View model for the appointment header layout. It formats the appointment's time and turns the
 * accept and decline taps into an answer. answer first sets the observable state, so bound views
 * update at once, and then passes the answer to MyScheduleHandler for the schedule_items row.
 */
package com.pelnenix.bearing.client.eventguide.detail.appointment;

import android.view.View;

import com.pelnenix.bearing.client.eventguide.detail.model.Appointment;
import com.pelnenix.bearing.client.eventguide.myschedule.MyScheduleHandler;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.model.ScheduleItemInvitee;
import com.pelnenix.util.analytics.TrackedParameterContext;
import com.pelnenix.util.date.DateUtility;

/**
 * The top of an appointment's detail: its name, time and place, and the user's accept and decline.
 */
public class AppointmentDetailMainSectionViewModel {
    public final Appointment appointment;

    public AppointmentDetailMainSectionViewModel(Appointment appointment) {
        this.appointment = appointment;
    }

    public String getReadableAppointmentDateTime() {
        // Parses the raw start and end strings of the schedule item and formats them in the
        // selected event's time zone.
        return DateUtility.formatDisplayableStartAndEndDate(
                DateUtility.stringToDate(appointment.getScheduleItem().getAsString("start_datetime")),
                DateUtility.stringToDate(appointment.getScheduleItem().getAsString("end_datetime")),
                Event.getSelectedEventTimeZone(), true);
    }

    /**
     * Takes the tapped View, as the layout's click bindings pass it in.
     */
    public void acceptAppointment(View view) {
        answer(ScheduleItemInvitee.State.ACCEPTED);
    }

    public void declineAppointment(View view) {
        answer(ScheduleItemInvitee.State.DECLINED);
    }

    private void answer(ScheduleItemInvitee.State state) {
        // The local state changes before the update is handed to MyScheduleHandler, so the shown
        // answer does not wait for it.
        appointment.appointmentState.set(state);
        new MyScheduleHandler().updateInviteeAsync("schedule_items", appointment.getScheduleItem().getOid(), state, TrackedParameterContext.ACTION_CONTEXT_DETAIL);
    }
}
