/*
 * Binds the attendee_chip_layout root. It keeps no child views and no variable, so nothing is ever
 * bound into it after construction.
 */
package com.pelnenix.bearing.databinding;

import android.databinding.DataBindingComponent;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.View;

/**
 * Binding for the layout attendee_chip_layout, which binds no variable.
 */
public class AttendeeChipLayoutBinding extends DirtyFlagBinding {

    public AttendeeChipLayoutBinding(@NonNull DataBindingComponent bindingComponent, @NonNull View root) {
        super(bindingComponent, root, 0);
        mapBindings(bindingComponent, root, 1, null, null);
        setRootTag(root);
    }

    @Nullable
    public static AttendeeChipLayoutBinding bind(@NonNull View view, @Nullable DataBindingComponent bindingComponent) {
        // Throws a RuntimeException unless the view's tag reads layout/attendee_chip_layout_0, and
        // does so before the constructor maps anything.
        return new AttendeeChipLayoutBinding(bindingComponent, checkRootTag(view, "attendee_chip_layout"));
    }
}
