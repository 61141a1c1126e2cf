package com.pelnenix.bearing.databinding;

import android.databinding.DataBindingComponent;
import android.databinding.ViewDataBinding;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.View;

/**
 * What the app's bindings share: one dirty flag, set by invalidateAll and by a change of an
 * observed field and cleared when the views are bound again, and the check of a layout's root tag.
 */
abstract class DirtyFlagBinding extends ViewDataBinding {
    /**
     * Starts true, so a new binding has pending work before its first executeBindings.
     */
    private boolean mDirty = true;

    DirtyFlagBinding(@NonNull DataBindingComponent bindingComponent, @NonNull View root, int localFieldCount) {
        super(bindingComponent, root, localFieldCount);
    }

    @Override
    public void invalidateAll() {
        // Every read and write of mDirty holds the instance lock.
        synchronized (this) {
            mDirty = true;
        }
        // The flag is set before the rebind is asked for, so the scheduled pass finds it set.
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized (this) {
            return mDirty;
        }
    }

    @Override
    public boolean setVariable(int variableId, @Nullable Object variable) {
        // Takes no variable here; a binding that has variables overrides this.
        return false;
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        synchronized (this) {
            mDirty = true;
        }
        // Any change of an observed field, whatever its id, marks the binding for a rebind.
        return true;
    }

    @Override
    protected final void executeBindings() {
        synchronized (this) {
            // Cleared before bindViews, so a change that comes in during binding sets it again and
            // is not lost.
            mDirty = false;
        }
        bindViews();
    }

    /**
     * Sets the views from the bound variables.
     */
    protected void bindViews() {
    }

    /**
     * The root view of the layout (layout/&lt;name&gt;_0 as its tag), else a RuntimeException.
     */
    static View checkRootTag(@NonNull View view, String layoutName) {
        // For example, layout login_prompt needs the tag "layout/login_prompt_0". A null tag fails
        // too.
        if (!("layout/" + layoutName + "_0").equals(view.getTag())) {
            throw new RuntimeException("view tag isn't correct on view:" + view.getTag());
        }
        return view;
    }
}
