/*
 * Draws a loading spinner made of concentric 270° arcs, with each ring turning at its own speed
 * while the view is visible and attached. The constructor reads ring count, stroke width, gap,
 * colors and speeds from XML attributes, then applies them through the public setters. onDraw
 * records the animation start time on its first frame and rotates each ring by speed times elapsed
 * milliseconds. It keeps posting redraws until stopAnimation clears the running flag.
 */
package com.pelnenix.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.pelnenix.bearing.R;
import com.pelnenix.util.CCLogger;

public class FancySpinner extends View {
    protected int numberOfRings;
    /**
     * Holds color resource ids, not color values; they are resolved with getColor during each
     * draw.
     */
    protected int[] strokeColors;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private float strokeGap;
    /**
     * Degrees of rotation per elapsed millisecond, one entry per ring.
     */
    private float[] ringRotateDegrees;

    public FancySpinner(Context context) {
        this(context, null);
    }

    public FancySpinner(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public FancySpinner(Context context, AttributeSet attrs, int defStyle) {
        this(context, attrs, defStyle, 0);
    }

    public FancySpinner(Context context, AttributeSet attrs, int defStyle, int defStyleRes) {
        super(context, attrs, defStyle, defStyleRes);
        paint.setStyle(Paint.Style.STROKE);

        // Defaults used when an attribute is absent: three rings, a 4px stroke and a 12px gap
        // between rings.
        int numberOfRings = 3;
        int strokeRingWidth = 4;
        float strokeGap = 12;
        int[] colors = null;
        float[] rotationSpeeds = null;

        TypedArray attrArray = context.obtainStyledAttributes(attrs, R.styleable.FancySpinner, defStyle, defStyleRes);
        int rCount = attrArray.getIndexCount();
        // Walks only the attributes actually set, so each default above survives unless
        // overridden.
        for (int i = 0; i < rCount; i++) {
            int attr = attrArray.getIndex(i);
            switch (attr) {
                //strokeWidth
                case R.styleable.FancySpinner_spinnerStrokeWidth:
                    strokeRingWidth = attrArray.getDimensionPixelSize(attr, strokeRingWidth);
                    break;

                //gap
                case R.styleable.FancySpinner_spinnerGap:
                    strokeGap = attrArray.getDimensionPixelSize(attr, (int) strokeGap);
                    break;
                // ring colors
                case R.styleable.FancySpinner_spinnerColors:
                    int colorsId = attrArray.getResourceId(attr, -1);
                    if (colorsId != -1) {
                        TypedArray colorsArray = getResources().obtainTypedArray(colorsId);
                        colors = new int[colorsArray.length()];
                        for (int r = 0; r < colorsArray.length(); r++) {
                            // A missing entry is stored as -1, and onDraw paints that ring gray.
                            colors[r] = colorsArray.getResourceId(r, -1);
                        }
                        colorsArray.recycle();
                    }
                    break;
                //ringCount
                case R.styleable.FancySpinner_spinnerRingCount:
                    numberOfRings = attrArray.getInt(attr, numberOfRings);
                    break;

                //ringSpeed
                case R.styleable.FancySpinner_spinnerRingSpeeds:
                    int speedId = attrArray.getResourceId(attr, -1);
                    if (speedId != -1) {
                        TypedArray speedArray = getResources().obtainTypedArray(speedId);
                        float[] speeds = new float[speedArray.length()];
                        for (int r = 0; r < speedArray.length(); r++) {
                            try {
                                // Speeds are read as strings. A missing or unparseable entry logs
                                // a warning and leaves that ring still (speed 0).
                                speeds[r] = Float.parseFloat(speedArray.getString(r));
                            } catch (NullPointerException | NumberFormatException nfe) {
                                CCLogger.warn(FancySpinner.class, "initialize attribute from xml", nfe.getMessage());
                                speeds[r] = 0;
                            }
                        }
                        rotationSpeeds = speeds;
                        speedArray.recycle();
                    }
                    break;
            }
        }
        attrArray.recycle();
        // Passing null colors or speeds is allowed; onDraw then uses gray rings and no rotation.
        setNumberOfRings(numberOfRings);
        setStrokeWidth(strokeRingWidth);
        setStrokeGap(strokeGap);
        setStrokeColors(colors);
        setRotationSpeeds(rotationSpeeds);
    }

    public void setNumberOfRings(int numberOfRings) {
        this.numberOfRings = numberOfRings;
        postInvalidate();
    }
    public void setStrokeWidth(float strokeWidth) {
        paint.setStrokeWidth(strokeWidth);
        postInvalidate();
    }
    public void setStrokeColors(int[] strokeColors) {
        this.strokeColors = strokeColors;
        postInvalidate();
    }

    public void setStrokeGap(float strokeGap) {
        this.strokeGap = strokeGap;
        postInvalidate();
    }

    public void setRotationSpeeds(float[] ringRotateDegrees) {
        this.ringRotateDegrees = ringRotateDegrees;
        postInvalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        final int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        final int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        final int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        final int heightSize = MeasureSpec.getSize(heightMeasureSpec);

        int size;
        // Forces a square: an exact width is used first, then an exact height, and otherwise the
        // smaller of the two sizes offered.
        if (widthMode == MeasureSpec.EXACTLY && widthSize > 0) {
            size = widthSize;
        } else if (heightMode == MeasureSpec.EXACTLY && heightSize > 0) {
            size = heightSize;
        } else {
            size = Math.min(widthSize, heightSize);
        }
        final int finalMeasureSpec = MeasureSpec.makeMeasureSpec(size, MeasureSpec.EXACTLY);
        super.onMeasure(finalMeasureSpec, finalMeasureSpec);
    }


    private long mAnimationStartTime;
    private boolean isRunningAnimation;

    @Override
    protected void onDraw(Canvas canvas) {
        // Wall-clock time is used here for both the start stamp and the elapsed time.
        final long uptimeMillis = System.currentTimeMillis();
        // A start time of 0 means no frame has been stamped since startAnimation, so rotation
        // begins at 0 on the first running frame.
        if (mAnimationStartTime == 0 && isRunningAnimation) {
            mAnimationStartTime = uptimeMillis;
        }

        final int width = getWidth();
        final int height = getHeight();

        final int cX = width / 2;
        final int cY = height / 2;
        // Pulls the outer ring in by half the stroke so it is not clipped. For a 100px view with a
        // 4px stroke, cX is 50 and the first radius is 48; with a 12px gap the next radii are 36
        // and 24.
        final float size = cX - paint.getStrokeWidth() / 2;

        float radius = size;

        float x, y;

        for (int i = 0; i < numberOfRings; i++) {
            canvas.save();
            // Gray is used when there are no colors, too few colors, or an entry of -1.
            if (strokeColors == null || i >= strokeColors.length || strokeColors[i] == -1) {
                paint.setColor(Color.GRAY);
            } else {
                paint.setColor(getResources().getColor(strokeColors[i]));
            }

            float rotation = 0;
            if (isRunningAnimation && ringRotateDegrees != null && i < ringRotateDegrees.length) {
                // At 0.36 degrees per millisecond, a ring has turned 360° after 1000 ms. Rings
                // beyond the speeds array stay at 0.
                rotation = ringRotateDegrees[i] * (uptimeMillis - mAnimationStartTime);
            }
            // Rotation happens around the center inside save/restore, so each ring's rotation does
            // not carry into the next.
            canvas.rotate(rotation, cX, cY);
            x = cX - radius;
            y = cY - radius;
            // Draws from 0° to 270°, leaving a quarter gap that makes the rotation visible.
            canvas.drawArc(x, y, cX + radius, cY + radius, 0, 270, false, paint);
            canvas.restore();
            radius -= strokeGap;
        }
        // Requests the next frame only while running, which keeps the animation loop going.
        if (isRunningAnimation) {
            postInvalidate();
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        startAnimation();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        stopAnimation();
    }

    @Override
    protected void onVisibilityChanged(View changedView, int visibility) {
        super.onVisibilityChanged(changedView, visibility);

        if (visibility == VISIBLE) {
            startAnimation();
        } else {
            stopAnimation();
        }
    }

    void startAnimation() {
        // Does nothing unless both the view and its window are visible.
        if (getVisibility() != VISIBLE || getWindowVisibility() != View.VISIBLE) {
            return;
        }
        // This guard stops a repeated start from resetting the start time, which would make the
        // rings jump back.
        if (isRunningAnimation) {
            return;
        }

        mAnimationStartTime = 0;
        isRunningAnimation = true;
        postInvalidate();
    }

    /**
     * Clearing the flag ends the redraw loop, and the next draw shows the rings unrotated.
     */
    void stopAnimation() {
        isRunningAnimation = false;
        mAnimationStartTime = 0;
        postInvalidate();
    }


    /**
     * Returns 0 when the animation is stopped or no frame has been drawn since it started.
     */
    public long getAnimationStartTime() {
        return mAnimationStartTime;
    }
}
