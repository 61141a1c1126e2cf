/*
 * Holds the four views of an attendee row and fills them from an AppointmentAttendeeViewModel.
 * Setting the view model stores it and marks every view dirty. The later bind pass then loads the
 * avatar from its url and initials, sets the name and its visibility, shows the attendee's state,
 * and sets a click listener that opens the detail page. A null view model skips that pass, so the
 * views keep what they showed before.
 */
package com.pelnenix.bearing.databinding;

import android.databinding.DataBindingComponent;
import android.databinding.DataBindingUtil;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.eventguide.detail.appointment.AppointmentAttendeeViewModel;
import com.pelnenix.view.PersonAvatarPendingImageLayout;

/**
 * Binding for a row of an appointment's invitees (layout appointment_detail_row_attendees): the
 * avatar, name and answer of its view model (BR viewModel = 25); a tap opens the person's page.
 */
public class AppointmentDetailRowAttendeesBinding extends DirtyFlagBinding {
    @NonNull
    public final LinearLayout appointmentAttendeeRow;
    @NonNull
    public final PersonAvatarPendingImageLayout appointmentAttendeeAvatar;
    @NonNull
    public final TextView appointmentAttendeeName;
    @NonNull
    public final TextView appointmentAttendeeState;
    @Nullable
    private AppointmentAttendeeViewModel mViewModel;

    public AppointmentDetailRowAttendeesBinding(@NonNull DataBindingComponent bindingComponent, @NonNull View root) {
        super(bindingComponent, root, 0);
        // The layout's four bound views come back in the array in the order row, avatar, name,
        // state. The constructor reads them at indices 0 to 3.
        final Object[] bindings = mapBindings(bindingComponent, root, 4, null, null);
        this.appointmentAttendeeRow = (LinearLayout) bindings[0];
        // Each view's tag is cleared once the view has been mapped, leaving tags free for other
        // uses.
        this.appointmentAttendeeRow.setTag(null);
        this.appointmentAttendeeAvatar = (PersonAvatarPendingImageLayout) bindings[1];
        this.appointmentAttendeeAvatar.setTag(null);
        this.appointmentAttendeeName = (TextView) bindings[2];
        this.appointmentAttendeeName.setTag(null);
        this.appointmentAttendeeState = (TextView) bindings[3];
        this.appointmentAttendeeState.setTag(null);
        setRootTag(root);
        // Marks all views dirty so the first pass fills every one of them.
        invalidateAll();
    }

    @Override
    public boolean setVariable(int variableId, @Nullable Object variable) {
        // Any other variable id returns false, which tells the caller this binding does not take
        // that variable.
        if (25 == variableId) {
            setViewModel((AppointmentAttendeeViewModel) variable);
            return true;
        }
        return false;
    }

    public void setViewModel(@Nullable AppointmentAttendeeViewModel viewModel) {
        // A new model always rebinds every view, because invalidateAll follows the change
        // notification.
        mViewModel = viewModel;
        notifyPropertyChanged(25);
        invalidateAll();
    }

    @Override
    protected void bindViews() {
        // The model is copied into a local, so the click listener keeps the model of this pass
        // even if setViewModel swaps it later.
        final AppointmentAttendeeViewModel viewModel = mViewModel;
        if (viewModel == null) {
            return;
        }
        AppointmentAttendeeViewModel.loadAvatarImage(appointmentAttendeeAvatar, viewModel.attendee.getAvatarUrl(), viewModel.attendee.getInitials());
        appointmentAttendeeName.setText(viewModel.attendee.getName());
        // The view model decides the name's visibility from the same name that was just set.
        appointmentAttendeeName.setVisibility(viewModel.getTextViewVisibility(viewModel.attendee.getName()));
        AppointmentAttendeeViewModel.loadAppointmentState(appointmentAttendeeState, viewModel.attendee.getState());
        // Each pass installs a new listener, which replaces the one from the previous pass.
        appointmentAttendeeRow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                viewModel.showDetailPage(view);
            }
        });
    }

    @NonNull
    public static AppointmentDetailRowAttendeesBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup root, boolean attachToRoot) {
        // Inflates with the default binding component, since no component is passed in.
        return DataBindingUtil.inflate(inflater, R.layout.appointment_detail_row_attendees, root, attachToRoot, DataBindingUtil.getDefaultComponent());
    }

    @Nullable
    public static AppointmentDetailRowAttendeesBinding bind(@NonNull View view, @Nullable DataBindingComponent bindingComponent) {
        // checkRootTag checks the view against the layout name before the binding is built on it.
        return new AppointmentDetailRowAttendeesBinding(bindingComponent, checkRootTag(view, "appointment_detail_row_attendees"));
    }
}
