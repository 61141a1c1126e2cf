/*
 * Wraps an attendee_picker_layout root in a binding with no views and no variables, and
 * setVariable answers false for every id.
 */
package com.pelnenix.bearing.databinding;

import android.databinding.DataBindingComponent;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.View;

/**
 * Binding for the layout attendee_picker_layout, which binds no variable.
 */
public class AttendeePickerLayoutBinding extends DirtyFlagBinding {

    public AttendeePickerLayoutBinding(@NonNull DataBindingComponent bindingComponent, @NonNull View root) {
        super(bindingComponent, root, 0);
        // One binding slot covers the root itself; the returned array is dropped because no view
        // is kept.
        mapBindings(bindingComponent, root, 1, null, null);
        setRootTag(root);
    }

    @Nullable
    public static AttendeePickerLayoutBinding bind(@NonNull View view, @Nullable DataBindingComponent bindingComponent) {
        // Fails fast on a view inflated from another layout.
        return new AttendeePickerLayoutBinding(bindingComponent, checkRootTag(view, "attendee_picker_layout"));
    }
}
