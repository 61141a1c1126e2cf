/*
 * Detail page for a schedule item. DetailFragment loads the row by oid, then buildOtherObjects
 * fills the content container with a data-bound header and one data-bound row per invitee. After
 * that, setupTitleBarText puts the item's name in the activity title.
 */
package com.pelnenix.bearing.client.eventguide.detail.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.eventguide.detail.appointment.AppointmentAttendeeViewModel;
import com.pelnenix.bearing.client.eventguide.detail.appointment.AppointmentDetailMainSectionViewModel;
import com.pelnenix.bearing.client.eventguide.detail.model.Appointment;
import com.pelnenix.bearing.client.eventguide.detail.model.AppointmentAttendee;
import com.pelnenix.bearing.client.model.ScheduleItem;
import com.pelnenix.bearing.client.model.ScheduleItemInvitee;
import com.pelnenix.bearing.databinding.AppointmentDetailRowAttendeesBinding;
import com.pelnenix.bearing.databinding.ViewAppointmentDetailMainSectionBinding;

/**
 * An appointment of the user's schedule: its name, time and place, the user's answer, and the
 * people invited.
 */
public class AppointmentDetailFragment extends DetailFragment<ScheduleItem> {

    @Override
    protected String getTableName() {
        // DetailFragment uses this name for page-view analytics and for notes opened from this
        // page.
        return "schedule_items";
    }

    @Override
    Class<ScheduleItem> getDataModelClass() {
        // DetailFragment uses this class to look the row up by its oid.
        return ScheduleItem.class;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.appointment_detail_layout, container, false);
    }

    @Override
    protected void buildOtherObjects(Bundle savedInstanceState) {
        // When no row was found, the method returns after this and the content stays empty.
        ViewGroup content = (ViewGroup) getView().findViewById(R.id.appointment_detail_content);
        if (getDataModel() == null) {
            return;
        }
        LayoutInflater inflater = LayoutInflater.from(getActivity());
        // Passing true attaches each binding's view to the content as it is inflated, so the
        // header comes first and the invitees follow in getInvitees order.
        ViewAppointmentDetailMainSectionBinding main = ViewAppointmentDetailMainSectionBinding.inflate(inflater, content, true);
        // The Appointment wrapper takes the user's current answer from the schedule item when it
        // is built.
        main.setViewModel(new AppointmentDetailMainSectionViewModel(new Appointment(getDataModel())));
        for (ScheduleItemInvitee invitee : getDataModel().getInvitees()) {
            AppointmentDetailRowAttendeesBinding row = AppointmentDetailRowAttendeesBinding.inflate(inflater, content, true);
            row.setViewModel(AppointmentAttendeeViewModel.newInstance(new AppointmentAttendee(invitee)));
        }
    }

    @Override
    protected String setupTitleBarText() {
        // The title is empty when no row was found; it is both set on the activity and returned to
        // the caller.
        String title = getDataModel() != null ? getDataModel().getName() : "";
        getActivity().setTitle(title);
        return title;
    }
}
