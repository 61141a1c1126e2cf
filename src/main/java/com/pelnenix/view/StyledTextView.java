package com.pelnenix.view;

import android.content.Context;
import android.support.v7.widget.AppCompatTextView;
import android.util.AttributeSet;

/**
 * A text view of the app's styled widgets.
 */
public class StyledTextView extends AppCompatTextView {

    /**
     * Only the two-argument constructor exists, the one layout inflation uses.
     */
    public StyledTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
