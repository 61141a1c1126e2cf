/*
 * Binds the photo part of the post screen. With a photo, the thumbnail and the remove button show
 * and the choose button is gone; without one, the reverse. The view model is observed as local
 * field 0, so a change it reports marks the binding dirty, and the next rebind reads the thumbnail
 * and hasPhoto again. Click listeners forward to the handlers set through setHandlers, and either
 * the handlers or the view model may be null.
 */
package com.pelnenix.bearing.databinding;

import android.databinding.DataBindingComponent;
import android.databinding.DataBindingUtil;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.socialsharing.views.SocialPostPhotoFragment;
import com.pelnenix.bearing.client.socialsharing.views.SocialPostPhotoFragmentViewModel;

/**
 * Binding for the post screen's photo part (layout social_post_photo_fragment): the thumbnail of
 * its view model's photo with a remove button, or a choose button when there is none (BR
 * handlers = 9, viewModel = 25).
 */
public class SocialPostPhotoFragmentBinding extends DirtyFlagBinding {
    @NonNull
    public final ImageView socialPostPhoto;
    @NonNull
    public final Button socialPostChoosePhoto;
    @NonNull
    public final Button socialPostRemovePhoto;
    @Nullable
    private SocialPostPhotoFragment mHandlers;
    @Nullable
    private SocialPostPhotoFragmentViewModel mViewModel;

    public SocialPostPhotoFragmentBinding(@NonNull DataBindingComponent bindingComponent, @NonNull View root) {
        // One local field, slot 0, for the observed view model.
        super(bindingComponent, root, 1);
        // Four slots: 0 the root, 1 the photo, 2 the choose button and 3 the remove button; the
        // casts below depend on this order.
        final Object[] bindings = mapBindings(bindingComponent, root, 4, null, null);
        ((View) bindings[0]).setTag(null);
        this.socialPostPhoto = (ImageView) bindings[1];
        this.socialPostPhoto.setTag(null);
        this.socialPostChoosePhoto = (Button) bindings[2];
        this.socialPostChoosePhoto.setTag(null);
        this.socialPostRemovePhoto = (Button) bindings[3];
        this.socialPostRemovePhoto.setTag(null);
        setRootTag(root);
        invalidateAll();
    }

    @Override
    public boolean setVariable(int variableId, @Nullable Object variable) {
        // 9 is handlers and 25 is viewModel; any other id returns false and changes nothing.
        if (9 == variableId) {
            setHandlers((SocialPostPhotoFragment) variable);
            return true;
        }
        if (25 == variableId) {
            setViewModel((SocialPostPhotoFragmentViewModel) variable);
            return true;
        }
        return false;
    }

    public void setHandlers(@Nullable SocialPostPhotoFragment handlers) {
        mHandlers = handlers;
        invalidateAll();
    }

    public void setViewModel(@Nullable SocialPostPhotoFragmentViewModel viewModel) {
        mViewModel = viewModel;
        invalidateAll();
    }

    @Override
    protected void bindViews() {
        final SocialPostPhotoFragmentViewModel viewModel = mViewModel;
        final SocialPostPhotoFragment handlers = mHandlers;
        // Registered before the null check, so a null view model also drops observation of the
        // previous one.
        updateRegistration(0, viewModel);
        if (viewModel == null) {
            // With no view model, the views keep whatever an earlier rebind set.
            return;
        }
        socialPostPhoto.setImageBitmap(viewModel.getThumbnail());
        // hasPhoto is read three times. For example, true shows the photo and the remove button
        // and hides choose with GONE, so no space is kept for it.
        socialPostPhoto.setVisibility(viewModel.hasPhoto() ? View.VISIBLE : View.GONE);
        socialPostRemovePhoto.setVisibility(viewModel.hasPhoto() ? View.VISIBLE : View.GONE);
        socialPostChoosePhoto.setVisibility(viewModel.hasPhoto() ? View.GONE : View.VISIBLE);
        // Both listeners are replaced on each rebind; null handlers leave both buttons without a
        // listener, while their visibility still follows the view model.
        socialPostChoosePhoto.setOnClickListener(handlers == null ? null : new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                handlers.onChoosePhotoClicked();
            }
        });
        socialPostRemovePhoto.setOnClickListener(handlers == null ? null : new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                handlers.onRemovePhotoClicked();
            }
        });
    }

    @NonNull
    public static SocialPostPhotoFragmentBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup root, boolean attachToRoot) {
        // Inflates social_post_photo_fragment through DataBindingUtil with the default component,
        // attaching to root only when attachToRoot is true.
        return DataBindingUtil.inflate(inflater, R.layout.social_post_photo_fragment, root, attachToRoot, DataBindingUtil.getDefaultComponent());
    }

    @Nullable
    public static SocialPostPhotoFragmentBinding bind(@NonNull View view, @Nullable DataBindingComponent bindingComponent) {
        // Throws a RuntimeException unless the view is tagged layout/social_post_photo_fragment_0.
        return new SocialPostPhotoFragmentBinding(bindingComponent, checkRootTag(view, "social_post_photo_fragment"));
    }
}
