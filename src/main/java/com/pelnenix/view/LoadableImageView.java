package com.pelnenix.view;

import android.content.Context;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;

import com.pelnenix.bearing.client.util.resource.handler.ILoadableHandler;
import com.pelnenix.bearing.client.util.resource.loadable.ILoadable;

/**
 * An image view showing a loadable, through its handler when it has one so that a missing image is
 * fetched and shown when it arrives.
 */
public class LoadableImageView extends AppCompatImageView {
    private ILoadableHandler handler;

    public LoadableImageView(Context context) {
        super(context);
    }

    public LoadableImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Set the handler before setLoadable; a later handler does not reload the current image.
     */
    public void setBitmapHandler(ILoadableHandler handler) {
        this.handler = handler;
    }

    public void setLoadable(ILoadable loadable) {
        // Null clears the image.
        if (loadable == null) {
            setImageDrawable(null);
        } else if (handler != null) {
            // The handler's result is shown now; it is given this view so a missing image can be
            // set here when it arrives.
            setImageDrawable(handler.load(loadable, this, null));
        } else {
            setImageDrawable(loadable.getDrawable(getResources()));
        }
    }
}
