/*
 * Wraps a list_item_my_contact_pending_contact root in a binding that holds no views and binds
 * nothing; invalidateAll still works, but the rebind it asks for sets no view.
 */
package com.pelnenix.bearing.databinding;

import android.databinding.DataBindingComponent;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.View;

/**
 * Binding for the layout list_item_my_contact_pending_contact, which binds no variable.
 */
public class ListItemMyContactPendingContactBinding extends DirtyFlagBinding {

    public ListItemMyContactPendingContactBinding(@NonNull DataBindingComponent bindingComponent, @NonNull View root) {
        super(bindingComponent, root, 0);
        mapBindings(bindingComponent, root, 1, null, null);
        setRootTag(root);
    }

    @Nullable
    public static ListItemMyContactPendingContactBinding bind(@NonNull View view, @Nullable DataBindingComponent bindingComponent) {
        // Throws a RuntimeException when the view's tag isn't
        // layout/list_item_my_contact_pending_contact_0, so a wrong layout fails before mapping.
        return new ListItemMyContactPendingContactBinding(bindingComponent, checkRootTag(view, "list_item_my_contact_pending_contact"));
    }
}
