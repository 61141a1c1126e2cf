/*
 * Inflates person_avatar_pending_image into this frame and exposes its image, spinner and initials
 * views. It does not choose which of them is visible, so callers set that.
 */
package com.pelnenix.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.pelnenix.bearing.R;

/**
 * A person's avatar: their picture, a spinner while it loads, or their initials.
 */
public class PersonAvatarPendingImageLayout extends FrameLayout {
    private final ImageView imageView;
    private final ProgressBar progressBar;
    private final TextView initialsTextView;

    public PersonAvatarPendingImageLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        // With attachToRoot true the inflated views become children of this frame, so the
        // findViewById calls below find them; they must come after this line.
        LayoutInflater.from(context).inflate(R.layout.person_avatar_pending_image, this, true);
        imageView = (ImageView) findViewById(R.id.person_avatar_image);
        progressBar = (ProgressBar) findViewById(R.id.person_avatar_progress);
        initialsTextView = (TextView) findViewById(R.id.person_avatar_initials);
    }

    public ImageView getImageView() {
        return imageView;
    }

    public ProgressBar getProgressBar() {
        return progressBar;
    }

    public TextView getInitialsTextView() {
        return initialsTextView;
    }
}
