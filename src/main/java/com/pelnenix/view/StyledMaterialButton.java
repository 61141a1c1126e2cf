package com.pelnenix.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

/**
 * A button of the app's material style.
 */
public class StyledMaterialButton extends Button {

    /**
     * Only the two-argument constructor exists, the one layout inflation uses.
     */
    public StyledMaterialButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
