/*
 * A StyledButton for a launch item, which shows its themed image and the item's icon as the top
 * compound drawable instead of the background. setLaunchItem stores the item and refreshes.
 * refreshThemeValues loads the icon through a bitmap handler that is held only by a soft
 * reference.
 */
package com.pelnenix.view;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

import com.pelnenix.bearing.client.model.LaunchItem;
import com.pelnenix.bearing.client.util.resource.handler.ILoadableHandler;
import com.pelnenix.bearing.client.util.resource.loadable.ILoadable;

import java.lang.ref.SoftReference;

public class StyledLaunchButton extends StyledButton implements IThemeable {

    LaunchItem _item;

    /**
     * Held softly, so the handler can be cleared, after which icons are no longer loaded on
     * refresh.
     */
    SoftReference<ILoadableHandler> _handler;

    public StyledLaunchButton(Context context) {
        super(context);
    }

    public StyledLaunchButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * A null item clears the field but keeps the old tag and text, and still refreshes the theme.
     */
    public void setLaunchItem(LaunchItem item) {
        _item = item;
        if (_item != null) {
            this.setTag(item);
            this.setHint(item.getName());
            this.setText(item.getDisplayName());
        }
        refreshThemeValues();
    }

    public void setBitmapHandler(ILoadableHandler handler) {
        _handler = new SoftReference<>(handler);
    }

    public ILoadableHandler getBitmapHandler() {
        return _handler != null ? _handler.get() : null;
    }

    @Override
    public void setPressed(boolean pressed) {
        super.setPressed(pressed);
        Drawable image;
        // Index 1 is the top drawable; it is dimmed to alpha 100 of 255 while pressed.
        image = getCompoundDrawables()[1];
        if (image != null) {
            image.setAlpha(pressed ? 100 : 255);
        }
    }

    /**
     * Overrides the parent so the themed image goes on top of the text, with padding kept as in
     * the parent.
     */
    public void setThemedImage(Drawable image) {
        int[] size = new int[]{getPaddingLeft(), getPaddingRight(), getPaddingTop(), getPaddingBottom()};
        setCompoundDrawablesWithIntrinsicBounds(null, image, null, null);
        setPadding(size[0], size[2], size[1], size[3]);
    }

    public void refreshThemeValues() {
        // The parent's call to setThemedImage dispatches to this class. During the parent's
        // constructors the handler is still unset, so only the themed states are applied then.
        super.refreshThemeValues();
        if (getBitmapHandler() != null && _item != null) {
            ILoadable iconInterface = _item.getLoadable(getResources());
            // A null or existing loadable is passed without this button; otherwise the button
            // itself is also passed to the handler.
            if (iconInterface == null || iconInterface.exists()) {
                setThemedImage(getBitmapHandler().load(iconInterface, null));
            } else {
                setThemedImage(getBitmapHandler().load(iconInterface, this, null));
            }
        }
    }

    public Drawable getThemedImage() {
        return getCompoundDrawables()[1];
    }
}
