/*
 * Binds an appointment view model to the appointment detail section: the name, readable date-time
 * and location texts, the location row's visibility, and the accept and decline buttons' labels,
 * enabled state, visibility and click handling. Setters and observable-field callbacks only set
 * bits in mDirtyFlags and request a rebind. executeBindings later snapshots and clears those bits
 * and recomputes only the views each bit covers. Bit 0x1 marks a change of the appointment's
 * observable state, 0x2 a new view model, and 0x4 a full invalidate, which is also the only pass
 * that installs the click listeners. Button clicks come back through _internalCallbackOnClick,
 * which forwards them to the view model by source id.
 */
package com.pelnenix.bearing.databinding;

import android.databinding.DataBindingComponent;
import android.databinding.DataBindingUtil;
import android.databinding.ObservableField;
import android.databinding.ViewDataBinding;
import android.databinding.adapters.TextViewBindingAdapter;
import android.databinding.generated.callback.OnClickListener;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.SparseIntArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.eventguide.detail.appointment.AppointmentDetailMainSectionViewModel;
import com.pelnenix.bearing.client.eventguide.detail.model.Appointment;
import com.pelnenix.bearing.client.model.ScheduleItemInvitee;
import com.pelnenix.view.BoundedLinearLayout;
import com.pelnenix.view.StyledImageView;
import com.pelnenix.view.StyledMaterialButton;

public class ViewAppointmentDetailMainSectionBinding extends ViewDataBinding implements OnClickListener.Listener {

    @Nullable
    private static final ViewDataBinding.IncludedLayouts sIncludes = null;
    /**
     * Views found by resource id instead of by binding tag; the location icon maps to slot 8 of
     * the bindings array, so the constructor never clears its tag.
     */
    @Nullable
    private static final SparseIntArray sViewsWithIds = new SparseIntArray();
    static {
        sViewsWithIds.put(R.id.view_appointment_location_icon, 8);
    }
    // views
    @NonNull
    public final StyledMaterialButton acceptButton;
    @NonNull
    public final BoundedLinearLayout appointmentStatusContainer;
    @NonNull
    public final StyledMaterialButton declineButton;
    @NonNull
    public final TextView viewAppointmentDate;
    @NonNull
    public final TextView viewAppointmentLocation;
    @NonNull
    public final RelativeLayout viewAppointmentLocationContainer;
    @NonNull
    public final StyledImageView viewAppointmentLocationIcon;
    @NonNull
    public final TextView viewAppointmentName;
    @NonNull
    public final LinearLayout viewPersonDetailMainSection;
    // variables
    @Nullable
    private AppointmentDetailMainSectionViewModel mViewModel;
    // listeners
    private final View.OnClickListener mCallback8;
    /**
     * Click listener with source id 1, attached to the accept button; mCallback8 uses source id 2
     * and goes on the decline button.
     */
    private final View.OnClickListener mCallback7;
    // dirty flag
    private long mDirtyFlags = 0xffffffffffffffffL;

    /**
     * Resolves the views from the inflated hierarchy by slot index, clears the tag of each view
     * found by tag, creates the two click listeners and schedules a first full bind.
     */
    public ViewAppointmentDetailMainSectionBinding(@NonNull DataBindingComponent bindingComponent, @NonNull View root) {
        // The final 1 is the number of observable fields this binding can watch; slot 0 is the
        // appointment state registered in executeBindings.
        super(bindingComponent, root, 1);
        // There are 9 view slots: indices 0 to 7 come from view tags and index 8 comes from
        // sViewsWithIds.
        final Object[] bindings = mapBindings(bindingComponent, root, 9, sIncludes, sViewsWithIds);
        this.acceptButton = (StyledMaterialButton) bindings[6];
        this.acceptButton.setTag(null);
        this.appointmentStatusContainer = (BoundedLinearLayout) bindings[5];
        this.appointmentStatusContainer.setTag(null);
        this.declineButton = (StyledMaterialButton) bindings[7];
        this.declineButton.setTag(null);
        this.viewAppointmentDate = (TextView) bindings[2];
        this.viewAppointmentDate.setTag(null);
        this.viewAppointmentLocation = (TextView) bindings[4];
        this.viewAppointmentLocation.setTag(null);
        this.viewAppointmentLocationContainer = (RelativeLayout) bindings[3];
        this.viewAppointmentLocationContainer.setTag(null);
        this.viewAppointmentLocationIcon = (StyledImageView) bindings[8];
        this.viewAppointmentName = (TextView) bindings[1];
        this.viewAppointmentName.setTag(null);
        this.viewPersonDetailMainSection = (LinearLayout) bindings[0];
        this.viewPersonDetailMainSection.setTag(null);
        setRootTag(root);
        // listeners
        mCallback8 = new OnClickListener(this, 2);
        mCallback7 = new OnClickListener(this, 1);
        // Replaces the all-ones initial flags with 0x4, so the first executeBindings does a full
        // bind and attaches the click listeners.
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
            // Assigning 0x4 instead of OR-ing drops any pending bits. 0x4 alone already passes
            // both the 0x7 and 0x6 masks, so every view is still rewritten.
            mDirtyFlags = 0x4L;
        }
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized(this) {
            // Any nonzero bit, including one set while a bind is already running, means
            // executeBindings still has work to do.
            if (mDirtyFlags != 0) {
                return true;
            }
        }
        return false;
    }

    public boolean setVariable(int variableId, @Nullable Object variable) {
        boolean variableSet = true;
        // Only this variable id is recognised; any other id returns false, telling the caller the
        // variable does not belong to this binding.
        if (25 == variableId) {
            setViewModel((AppointmentDetailMainSectionViewModel) variable);
        }
        else {
            variableSet = false;
        }
        return variableSet;
    }

    /**
     * The view model may be null. executeBindings then leaves every text null, shows both buttons
     * enabled with their action labels, and hides the location row.
     */
    public void setViewModel(@Nullable AppointmentDetailMainSectionViewModel ViewModel) {
        this.mViewModel = ViewModel;
        synchronized(this) {
            // Bit 0x2 enables the 0x6 section of executeBindings, which rereads every value from
            // the new model.
            mDirtyFlags |= 0x2L;
        }
        // Notifies observers of this binding that its view model property changed, before the
        // rebind is scheduled.
        notifyPropertyChanged(25);
        super.requestRebind();
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        // Local field 0 is the appointment-state ObservableField registered in executeBindings;
        // any other id causes no rebind.
        switch (localFieldId) {
            case 0 :
                return onChangeViewModelAppointmentAppointmentState((ObservableField<ScheduleItemInvitee.State>) object, fieldId);
        }
        return false;
    }
    private boolean onChangeViewModelAppointmentAppointmentState(ObservableField<ScheduleItemInvitee.State> ViewModelAppointmentAppointmentState, int fieldId) {
        // Only field id 0 marks the state dirty; a callback with any other id returns false and
        // leaves the flags unchanged.
        if (fieldId == 0) {
            synchronized(this) {
                // Bit 0x1 on its own drives only the 0x7 work in executeBindings. The button texts
                // and enabled states are refreshed, while name, date, location and visibility keep
                // their earlier values.
                mDirtyFlags |= 0x1L;
            }
            return true;
        }
        return false;
    }

    @Override
    protected void executeBindings() {
        // Copies and clears the flags under the lock. A change that arrives during this pass then
        // sets fresh bits and schedules another pass instead of being lost.
        long dirtyFlags = 0;
        synchronized(this) {
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
        java.lang.String viewModelAppointmentName = null;
        java.lang.String viewModelReadableAppointmentDateTime = null;
        java.lang.String viewModelAppointmentLocation = null;
        java.lang.String acceptButtonText = null;
        java.lang.String declineButtonText = null;
        boolean acceptButtonEnabled = false;
        boolean declineButtonEnabled = false;
        boolean viewModelAppointmentMandatory = false;
        boolean viewModelAppointmentMandatory1 = false;
        boolean textUtilsIsEmptyViewModelAppointmentLocation = false;
        int viewModelAppointmentMandatoryViewGONEViewVISIBLE = 0;
        int viewModelAppointmentMandatory1ViewGONEViewVISIBLE = 0;
        int textUtilsIsEmptyViewModelAppointmentLocationViewGONEViewVISIBLE = 0;
        boolean viewModelAppointmentAppointmentStateDeclined = false;
        boolean viewModelAppointmentAppointmentStateAccepted = false;
        ScheduleItemInvitee.State viewModelAppointmentAppointmentStateGet = null;
        ObservableField<ScheduleItemInvitee.State> viewModelAppointmentAppointmentState = null;
        Appointment viewModelAppointment = null;
        // Reads the field once, so a concurrent setViewModel cannot swap the model partway through
        // the pass.
        AppointmentDetailMainSectionViewModel viewModel = mViewModel;

        // Mask 0x7 covers every source bit, so this block runs on a state change, a new model or a
        // full invalidate.
        if ((dirtyFlags & 0x7L) != 0) {

            if ((dirtyFlags & 0x6L) != 0) {
                if (viewModel != null) {
                    // read viewModel.getReadableAppointmentDateTime()
                    viewModelReadableAppointmentDateTime = viewModel.getReadableAppointmentDateTime();
                }
            }

            // The appointment is read outside the 0x6 check because the path where only 0x1 is set
            // also needs it to reach appointmentState.
            if (viewModel != null) {
                // read viewModel.appointment
                viewModelAppointment = viewModel.appointment;
            }

            // Example: a mandatory appointment with location "Hall B" yields GONE for both buttons
            // and the status container, and VISIBLE for the location row. An empty or null
            // location hides that row.
            if ((dirtyFlags & 0x6L) != 0) {
                if (viewModelAppointment != null) {
                    // read viewModel.appointment.location
                    viewModelAppointmentLocation = viewModelAppointment.getLocation();
                    // read viewModel.appointment.name
                    viewModelAppointmentName = viewModelAppointment.getName();
                    // read viewModel.appointment.mandatory
                    viewModelAppointmentMandatory = viewModelAppointment.isMandatory();
                    viewModelAppointmentMandatory1 = viewModelAppointment.isMandatory();
                }
                if ((dirtyFlags & 0x6L) != 0) {
                    // Records in the local copy of the flags which side of the mandatory test
                    // applied.
                    if (viewModelAppointmentMandatory) {
                            dirtyFlags |= 0x100L;
                    } else {
                            dirtyFlags |= 0x80L;
                    }
                }
                if ((dirtyFlags & 0x6L) != 0) {
                    if (viewModelAppointmentMandatory1) {
                            dirtyFlags |= 0x40L;
                    } else {
                            dirtyFlags |= 0x20L;
                    }
                }

                // read TextUtils.isEmpty(viewModel.appointment.location)
                textUtilsIsEmptyViewModelAppointmentLocation = TextUtils.isEmpty(viewModelAppointmentLocation);
                // read viewModel.appointment.mandatory ? View.GONE : View.VISIBLE
                viewModelAppointmentMandatoryViewGONEViewVISIBLE = ((viewModelAppointmentMandatory) ? (android.widget.LinearLayout.GONE) : (android.widget.LinearLayout.VISIBLE));
                // The status container uses the second mandatory read, so it is hidden under the
                // same condition as the two buttons.
                viewModelAppointmentMandatory1ViewGONEViewVISIBLE = ((viewModelAppointmentMandatory1) ? (android.widget.LinearLayout.GONE) : (android.widget.LinearLayout.VISIBLE));
                if ((dirtyFlags & 0x6L) != 0) {
                    if (textUtilsIsEmptyViewModelAppointmentLocation) {
                            dirtyFlags |= 0x4000L;
                    } else {
                            dirtyFlags |= 0x2000L;
                    }
                }
                // read TextUtils.isEmpty(viewModel.appointment.location) ? View.GONE : View.VISIBLE
                textUtilsIsEmptyViewModelAppointmentLocationViewGONEViewVISIBLE = ((textUtilsIsEmptyViewModelAppointmentLocation) ? (android.widget.LinearLayout.GONE) : (android.widget.LinearLayout.VISIBLE));
            }

            if (viewModelAppointment != null) {
                // read viewModel.appointment.appointmentState
                viewModelAppointmentAppointmentState = viewModelAppointment.appointmentState;
            }
            // Re-registers field slot 0 on each pass, so the change listener follows the current
            // appointment's state field, or is dropped when that field is null.
            updateRegistration(0, viewModelAppointmentAppointmentState);

            if (viewModelAppointmentAppointmentState != null) {
                // read viewModel.appointment.appointmentState.get()
                viewModelAppointmentAppointmentStateGet = viewModelAppointmentAppointmentState.get();
            }

            // read viewModel.appointment.appointmentState.get() == State.DECLINED
            viewModelAppointmentAppointmentStateDeclined = viewModelAppointmentAppointmentStateGet == ScheduleItemInvitee.State.DECLINED;
            // read viewModel.appointment.appointmentState.get() == State.ACCEPTED
            viewModelAppointmentAppointmentStateAccepted = viewModelAppointmentAppointmentStateGet == ScheduleItemInvitee.State.ACCEPTED;
            // A null state matches neither constant, so both flags stay false and both buttons end
            // up enabled with their action labels.
            if ((dirtyFlags & 0x7L) != 0) {
                if (viewModelAppointmentAppointmentStateDeclined) {
                        dirtyFlags |= 0x400L;
                        dirtyFlags |= 0x1000L;
                } else {
                        dirtyFlags |= 0x200L;
                        dirtyFlags |= 0x800L;
                }
            }
            if ((dirtyFlags & 0x7L) != 0) {
                if (viewModelAppointmentAppointmentStateAccepted) {
                        dirtyFlags |= 0x10L;
                        dirtyFlags |= 0x10000L;
                } else {
                        dirtyFlags |= 0x8L;
                        dirtyFlags |= 0x8000L;
                }
            }

            // Traced for ACCEPTED: acceptButtonEnabled is false and the accept label is
            // universal_accepted, while decline stays enabled with its action label. DECLINED
            // mirrors this for the decline button.
            declineButtonEnabled = !viewModelAppointmentAppointmentStateDeclined;
            declineButtonText = ((viewModelAppointmentAppointmentStateDeclined) ? (declineButton.getResources().getString(R.string.universal_declined)) : (declineButton.getResources().getString(R.string.schedule_schedule_item_decline_button)));
            acceptButtonEnabled = !viewModelAppointmentAppointmentStateAccepted;
            acceptButtonText = ((viewModelAppointmentAppointmentStateAccepted) ? (acceptButton.getResources().getString(R.string.universal_accepted)) : (acceptButton.getResources().getString(R.string.schedule_schedule_item_accept_button)));
        }

        // Button text and enabled state depend on the state field, so they are written for any
        // dirty bit.
        if ((dirtyFlags & 0x7L) != 0) {
            TextViewBindingAdapter.setText(this.acceptButton, acceptButtonText);
            this.acceptButton.setEnabled(acceptButtonEnabled);
            TextViewBindingAdapter.setText(this.declineButton, declineButtonText);
            this.declineButton.setEnabled(declineButtonEnabled);
        }
        // Visibility and texts come only from the view model and appointment, so they are skipped
        // when only the state changed.
        if ((dirtyFlags & 0x6L) != 0) {
            this.acceptButton.setVisibility(viewModelAppointmentMandatoryViewGONEViewVISIBLE);
            this.appointmentStatusContainer.setVisibility(viewModelAppointmentMandatory1ViewGONEViewVISIBLE);
            this.declineButton.setVisibility(viewModelAppointmentMandatoryViewGONEViewVISIBLE);
            TextViewBindingAdapter.setText(this.viewAppointmentDate, viewModelReadableAppointmentDateTime);
            TextViewBindingAdapter.setText(this.viewAppointmentLocation, viewModelAppointmentLocation);
            this.viewAppointmentLocationContainer.setVisibility(textUtilsIsEmptyViewModelAppointmentLocationViewGONEViewVISIBLE);
            TextViewBindingAdapter.setText(this.viewAppointmentName, viewModelAppointmentName);
        }
        // Click listeners are attached only on a full invalidate, which the constructor triggers,
        // because the listener objects themselves never change.
        if ((dirtyFlags & 0x4L) != 0) {
            this.acceptButton.setOnClickListener(mCallback7);
            this.declineButton.setOnClickListener(mCallback8);
        }
    }
    // Listener Stub Implementations
    public final void _internalCallbackOnClick(int sourceId , View callbackArg_0) {
        // localize variables for thread safety
        final AppointmentDetailMainSectionViewModel viewModel = mViewModel;
        // viewModel != null
        boolean viewModelJavaLangObjectNull = false;
        // The model is read once into a local, so it cannot become null between the check and the
        // call. With no view model, a click does nothing.
        viewModelJavaLangObjectNull = (viewModel) != (null);

        // Source id 2 is mCallback8 on the decline button, and source id 1 is mCallback7 on the
        // accept button.
        switch(sourceId) {
            case 2: {
                if (viewModelJavaLangObjectNull) {
                    viewModel.declineAppointment(callbackArg_0);
                }
                break;
            }
            case 1: {
                if (viewModelJavaLangObjectNull) {
                    viewModel.acceptAppointment(callbackArg_0);
                }
                break;
            }
        }
    }
    @NonNull
    public static ViewAppointmentDetailMainSectionBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup root, boolean attachToRoot) {
        // Uses the app-wide default DataBindingComponent.
        return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
    }
    @NonNull
    public static ViewAppointmentDetailMainSectionBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup root, boolean attachToRoot, @Nullable DataBindingComponent bindingComponent) {
        return (ViewAppointmentDetailMainSectionBinding)DataBindingUtil.<ViewAppointmentDetailMainSectionBinding>inflate(inflater, R.layout.view_appointment_detail_main_section, root, attachToRoot, bindingComponent);
    }
    @Nullable
    public static ViewAppointmentDetailMainSectionBinding bind(@NonNull View view, @Nullable DataBindingComponent bindingComponent) {
        // The root view must carry this layout's tag. Any other view, including one with no tag,
        // raises a RuntimeException instead of being bound.
        if (!"layout/view_appointment_detail_main_section_0".equals(view.getTag())) {
            throw new RuntimeException("view tag isn't correct on view:" + view.getTag());
        }
        return new ViewAppointmentDetailMainSectionBinding(bindingComponent, view);
    }
}
