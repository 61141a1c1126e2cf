/*
 * Binds an invitations_list_item root with no exposed views and no variable, so its only work is
 * the root tag check and the mapping.
 */
package com.pelnenix.bearing.databinding;

import android.databinding.DataBindingComponent;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.View;

/**
 * Binding for the layout invitations_list_item, which binds no variable.
 */
public class InvitationsListItemBinding extends DirtyFlagBinding {

    public InvitationsListItemBinding(@NonNull DataBindingComponent bindingComponent, @NonNull View root) {
        super(bindingComponent, root, 0);
        // A count of 1 covers just the root; the mapped array isn't kept.
        mapBindings(bindingComponent, root, 1, null, null);
        setRootTag(root);
    }

    @Nullable
    public static InvitationsListItemBinding bind(@NonNull View view, @Nullable DataBindingComponent bindingComponent) {
        // Rejects any view not tagged layout/invitations_list_item_0.
        return new InvitationsListItemBinding(bindingComponent, checkRootTag(view, "invitations_list_item"));
    }
}
