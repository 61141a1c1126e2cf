/*
 * Gives the dialog_edit_custom_schedule_event root a binding that exposes no views and takes no
 * variables; it starts with pending bindings, and its rebind does nothing.
 */
package com.pelnenix.bearing.databinding;

import android.databinding.DataBindingComponent;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.View;

/**
 * Binding for the layout dialog_edit_custom_schedule_event, which binds no variable.
 */
public class DialogEditCustomScheduleEventBinding extends DirtyFlagBinding {

    public DialogEditCustomScheduleEventBinding(@NonNull DataBindingComponent bindingComponent, @NonNull View root) {
        super(bindingComponent, root, 0);
        mapBindings(bindingComponent, root, 1, null, null);
        // Stores this binding as the root's tag, so later lookups on the view can find it.
        setRootTag(root);
    }

    @Nullable
    public static DialogEditCustomScheduleEventBinding bind(@NonNull View view, @Nullable DataBindingComponent bindingComponent) {
        return new DialogEditCustomScheduleEventBinding(bindingComponent, checkRootTag(view, "dialog_edit_custom_schedule_event"));
    }
}
