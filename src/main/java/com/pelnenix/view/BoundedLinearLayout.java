package com.pelnenix.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

/**
 * A linear layout of the app's styled widgets.
 */
public class BoundedLinearLayout extends LinearLayout {

    /**
     * Only the two-argument constructor exists, the one layout inflation uses.
     */
    public BoundedLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
