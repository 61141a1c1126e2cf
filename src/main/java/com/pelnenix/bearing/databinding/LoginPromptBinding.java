/*
 * Binds the login_prompt root and exposes its image view as loginPromptImage; no variable is
 * bound, so no rebind ever sets the image.
 */
package com.pelnenix.bearing.databinding;

import android.databinding.DataBindingComponent;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.ImageView;

/**
 * Binding for the layout login_prompt, which binds no variable: its event picture.
 */
public class LoginPromptBinding extends DirtyFlagBinding {
    @NonNull
    public final ImageView loginPromptImage;

    public LoginPromptBinding(@NonNull DataBindingComponent bindingComponent, @NonNull View root) {
        super(bindingComponent, root, 0);
        // Two slots: 0 is the root and 1 the image; the root slot goes unused here.
        final Object[] bindings = mapBindings(bindingComponent, root, 2, null, null);
        this.loginPromptImage = (ImageView) bindings[1];
        // Clears the image's binding tag once it has been mapped.
        this.loginPromptImage.setTag(null);
        setRootTag(root);
    }

    @Nullable
    public static LoginPromptBinding bind(@NonNull View view, @Nullable DataBindingComponent bindingComponent) {
        return new LoginPromptBinding(bindingComponent, checkRootTag(view, "login_prompt"));
    }
}
