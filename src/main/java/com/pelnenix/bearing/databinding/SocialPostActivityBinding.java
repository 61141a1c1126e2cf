/*
 * Binds the post screen: the edit box text, the character count and its colour, and the submit
 * button's enabled state, colours and click handler, all read from the view model on each rebind.
 * The view model is observed as local field 0, so a change it reports marks the binding dirty
 * through onFieldChange and brings a fresh bindViews. The edit box text is copied only on the
 * first rebind after setViewModel, so later rebinds don't overwrite what the user types.
 */
package com.pelnenix.bearing.databinding;

import android.databinding.DataBindingComponent;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.SparseIntArray;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.socialsharing.views.SocialPostActivity;
import com.pelnenix.bearing.client.socialsharing.views.SocialPostActivityViewModel;

/**
 * Binding for the post screen (layout social_post_activity): the text of its view model, the
 * characters left in their colour, and the submit button's state and colours (BR handlers = 9,
 * viewModel = 25). The text is set when the view model is bound; afterwards the edit box leads.
 */
public class SocialPostActivityBinding extends DirtyFlagBinding {
    /**
     * Maps the edit box's id to slot 3. The box carries no binding tag, so mapBindings finds it by
     * id, which is also why it gets no setTag(null).
     */
    private static final SparseIntArray sViewsWithIds = new SparseIntArray();

    static {
        sViewsWithIds.put(R.id.social_post_edit_box, 3);
    }

    @NonNull
    public final EditText socialPostEditBox;
    @NonNull
    public final TextView socialPostCharCount;
    @NonNull
    public final Button socialPostSubmit;
    @Nullable
    private SocialPostActivity mHandlers;
    @Nullable
    private SocialPostActivityViewModel mViewModel;
    /**
     * Set by setViewModel and cleared only by a rebind that finds a view model, so the text
     * reaches the edit box once per view model.
     */
    private boolean mTextDirty = true;

    public SocialPostActivityBinding(@NonNull DataBindingComponent bindingComponent, @NonNull View root) {
        // One local field: slot 0, for the observed view model.
        super(bindingComponent, root, 1);
        final Object[] bindings = mapBindings(bindingComponent, root, 4, null, sViewsWithIds);
        ((View) bindings[0]).setTag(null);
        this.socialPostCharCount = (TextView) bindings[1];
        this.socialPostCharCount.setTag(null);
        this.socialPostSubmit = (Button) bindings[2];
        this.socialPostSubmit.setTag(null);
        this.socialPostEditBox = (EditText) bindings[3];
        setRootTag(root);
        invalidateAll();
    }

    @Override
    public boolean setVariable(int variableId, @Nullable Object variable) {
        if (9 == variableId) {
            setHandlers((SocialPostActivity) variable);
            return true;
        }
        if (25 == variableId) {
            setViewModel((SocialPostActivityViewModel) variable);
            return true;
        }
        return false;
    }

    public void setHandlers(@Nullable SocialPostActivity handlers) {
        mHandlers = handlers;
        invalidateAll();
    }

    public void setViewModel(@Nullable SocialPostActivityViewModel viewModel) {
        mViewModel = viewModel;
        mTextDirty = true;
        invalidateAll();
    }

    @Override
    protected void bindViews() {
        final SocialPostActivityViewModel viewModel = mViewModel;
        final SocialPostActivity handlers = mHandlers;
        // Registering before the null check means a null view model also drops observation of the
        // previous one, which would otherwise keep marking this binding dirty.
        updateRegistration(0, viewModel);
        if (viewModel == null) {
            return;
        }
        if (mTextDirty) {
            mTextDirty = false;
            socialPostEditBox.setText(viewModel.getText());
            // Moves the cursor to the end of the new text; for example, a 12-character text leaves
            // the selection at 12.
            socialPostEditBox.setSelection(socialPostEditBox.length());
        }
        socialPostCharCount.setText(String.valueOf(viewModel.getCharCount()));
        // The view model returns a colour resource id, which getColorFromResource resolves against
        // the view.
        socialPostCharCount.setTextColor(getColorFromResource(socialPostCharCount, viewModel.getCharCountTextColor()));
        socialPostSubmit.setEnabled(viewModel.isSubmitButtonEnabled());
        socialPostSubmit.setBackgroundColor(getColorFromResource(socialPostSubmit, viewModel.getSubmitButtonBackgroundColor()));
        socialPostSubmit.setTextColor(getColorFromResource(socialPostSubmit, viewModel.getSubmitButtonTextColor()));
        // A new listener is set on every rebind; with null handlers the button has no click
        // listener, though it may still be enabled.
        socialPostSubmit.setOnClickListener(handlers == null ? null : new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                handlers.onShareButtonClicked();
            }
        });
    }

    @Nullable
    public static SocialPostActivityBinding bind(@NonNull View view, @Nullable DataBindingComponent bindingComponent) {
        return new SocialPostActivityBinding(bindingComponent, checkRootTag(view, "social_post_activity"));
    }
}
