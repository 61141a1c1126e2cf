package com.pelnenix.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * An image view of the app's styled widgets.
 */
public class StyledImageView extends ImageView {

    /**
     * Only the two-argument constructor exists, the one layout inflation uses.
     */
    public StyledImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
