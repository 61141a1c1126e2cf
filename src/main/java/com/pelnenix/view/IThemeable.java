package com.pelnenix.view;

import android.graphics.drawable.Drawable;

/**
 * A view whose image and colours follow the app's theme values.
 */
public interface IThemeable {
    void refreshThemeValues();

    /**
     * StyleManager returns getThemedImage when no state colours are set.
     */
    void setThemedImage(Drawable image);

    Drawable getThemedImage();
}
