package com.pelnenix.bearing.client.view.util;

import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;

/**
 * Tints the side menu's icons with the colour of its labels.
 */
public class ColorSetter {
    private final int iconLabelColor;

    public ColorSetter(int iconLabelColor) {
        this.iconLabelColor = iconLabelColor;
    }

    public void tintWithIconLabelColor(Drawable drawable) {
        if (drawable != null) {
            // mutate() keeps the tint off other drawables that share this one's state. SRC_IN
            // keeps the icon's shape and paints it in the colour. Null is ignored.
            drawable.mutate().setColorFilter(iconLabelColor, PorterDuff.Mode.SRC_IN);
        }
    }
}
