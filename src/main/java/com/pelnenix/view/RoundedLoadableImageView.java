/*
 * Clips the image view's normal drawing to a circle centred in the view, with a radius of half the
 * shorter side.
 */
package com.pelnenix.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.util.AttributeSet;

/**
 * A loadable image view drawn inside a circle, as avatars are.
 */
public class RoundedLoadableImageView extends LoadableImageView {
    private final Path clip = new Path();

    public RoundedLoadableImageView(Context context) {
        super(context);
    }

    public RoundedLoadableImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        clip.reset();
        // The path is rebuilt on each draw so size changes are followed; a 100 by 60 view gets a
        // circle of radius 30 at (50, 30).
        clip.addCircle(getWidth() / 2f, getHeight() / 2f, Math.min(getWidth(), getHeight()) / 2f, Path.Direction.CW);
        canvas.save();
        canvas.clipPath(clip);
        super.onDraw(canvas);
        canvas.restore();
    }
}
