/*
 * Binds one attendee row: once a view model is set, each rebind loads the avatar from the
 * attendee's avatar URL and shows the name, whose visibility the view model picks. There are no
 * observed fields (local field count 0), so the views refresh only when setViewModel or
 * invalidateAll marks the binding dirty. A null view model leaves the views as they were.
 */
package com.pelnenix.bearing.databinding;

import android.databinding.DataBindingComponent;
import android.databinding.DataBindingUtil;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.eventguide.attendees.viewmodel.AttendeeListItemViewModel;
import com.pelnenix.view.RoundedLoadableImageView;

/**
 * Binding for an attendee row (layout attendees_list_item): the avatar and name of its view model
 * (BR viewModel = 25).
 */
public class AttendeesListItemBinding extends DirtyFlagBinding {
    @NonNull
    public final RoundedLoadableImageView attendeeAvatar;
    @NonNull
    public final TextView attendeeName;
    @Nullable
    private AttendeeListItemViewModel mViewModel;

    public AttendeesListItemBinding(@NonNull DataBindingComponent bindingComponent, @NonNull View root) {
        super(bindingComponent, root, 0);
        // Three slots: 0 is the root, 1 the avatar and 2 the name; the casts below rely on this
        // order.
        final Object[] bindings = mapBindings(bindingComponent, root, 3, null, null);
        ((View) bindings[0]).setTag(null);
        this.attendeeAvatar = (RoundedLoadableImageView) bindings[1];
        this.attendeeAvatar.setTag(null);
        this.attendeeName = (TextView) bindings[2];
        this.attendeeName.setTag(null);
        setRootTag(root);
        // Marks the binding dirty and asks for a rebind; bindViews returns at once until a view
        // model is set.
        invalidateAll();
    }

    @Override
    public boolean setVariable(int variableId, @Nullable Object variable) {
        // 25 is the viewModel id; any other id is refused with false, so the caller can tell that
        // nothing was bound.
        if (25 == variableId) {
            setViewModel((AttendeeListItemViewModel) variable);
            return true;
        }
        return false;
    }

    public void setViewModel(@Nullable AttendeeListItemViewModel viewModel) {
        mViewModel = viewModel;
        notifyPropertyChanged(25);
        invalidateAll();
    }

    @Override
    protected void bindViews() {
        final AttendeeListItemViewModel viewModel = mViewModel;
        if (viewModel == null) {
            return;
        }
        AttendeeListItemViewModel.loadAvatarImage(attendeeAvatar, viewModel.attendee.getAvatarUrl());
        String name = viewModel.getAttendeeName();
        attendeeName.setText(name);
        // The view model chooses the visibility from the same name string that was just set, so
        // text and visibility always agree.
        attendeeName.setVisibility(viewModel.getTextViewVisibility(name));
    }

    @NonNull
    public static AttendeesListItemBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup root, boolean attachToRoot) {
        return DataBindingUtil.inflate(inflater, R.layout.attendees_list_item, root, attachToRoot, DataBindingUtil.getDefaultComponent());
    }

    @Nullable
    public static AttendeesListItemBinding bind(@NonNull View view, @Nullable DataBindingComponent bindingComponent) {
        return new AttendeesListItemBinding(bindingComponent, checkRootTag(view, "attendees_list_item"));
    }
}
