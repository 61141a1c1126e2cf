package com.pelnenix.bearing.databinding;

import android.databinding.DataBindingComponent;
import android.databinding.ViewDataBinding;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.ImageView;

/**
 * Binding for the layout login_prompt, which binds no variable: its event picture.
 */
public class LoginPromptBinding extends ViewDataBinding {
    @NonNull
    public final ImageView loginPromptImage;

    public LoginPromptBinding(@NonNull DataBindingComponent bindingComponent, @NonNull View root) {
        super(bindingComponent, root, 0);
        final Object[] bindings = mapBindings(bindingComponent, root, 2, null, null);
        this.loginPromptImage = (ImageView) bindings[1];
        this.loginPromptImage.setTag(null);
        setRootTag(root);
    }

    @Override
    public void invalidateAll() {
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        return false;
    }

    @Override
    public boolean setVariable(int variableId, @Nullable Object variable) {
        return false;
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        return false;
    }

    @Override
    protected void executeBindings() {
    }

    @Nullable
    public static LoginPromptBinding bind(@NonNull View view, @Nullable DataBindingComponent bindingComponent) {
        if (!"layout/login_prompt_0".equals(view.getTag())) {
            throw new RuntimeException("view tag isn't correct on view:" + view.getTag());
        }
        return new LoginPromptBinding(bindingComponent, view);
    }
}
