package com.pelnenix.view.util;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.util.SparseArray;
import android.view.View;

import com.pelnenix.view.IThemeable;

/**
 * Reads themed views' style attributes and builds their state drawables.
 */
public class StyleManager {

    /**
     * Maps each style constant to the colour resource its attribute names: styleReference pairs a
     * styleable index with a StyleConstants key. Attributes not set are left out. The typed array
     * is recycled.
     */
    public static SparseArray<Integer> initializeStyle(Context context, TypedArray attributes, IThemeable view, SparseArray<Integer> styleReference) {
        SparseArray<Integer> styleValues = new SparseArray<>();
        // keyAt is the styleable index and valueAt the StyleConstants key; {5: TEXT_COLOR} reads
        // attribute 5 into TEXT_COLOR.
        for (int i = 0; i < styleReference.size(); i++) {
            int index = styleReference.keyAt(i);
            if (attributes.hasValue(index)) {
                // Stores a resource id, not a resolved colour; loadThemedStates resolves it.
                styleValues.put(styleReference.valueAt(i), attributes.getResourceId(index, 0));
            }
        }
        // Recycled here, so callers must not use the array afterwards.
        attributes.recycle();
        return styleValues;
    }

    /**
     * A drawable in the selected colour while pressed or selected, the unselected colour
     * otherwise; the view's own image when neither is set.
     */
    public static Drawable loadThemedStates(IThemeable view, SparseArray<Integer> styleValues) {
        Integer selected = styleValues != null ? styleValues.get(StyleConstants.STATE_SELECTED) : null;
        Integer unselected = styleValues != null ? styleValues.get(StyleConstants.STATE_UNSELECTED) : null;
        // With no state colours the view keeps its own image.
        if (selected == null && unselected == null) {
            return view.getThemedImage();
        }
        // Every IThemeable passed here must be a View.
        Resources resources = ((View) view).getResources();
        StateListDrawable states = new StateListDrawable();
        if (selected != null) {
            Drawable selectedColor = new ColorDrawable(resources.getColor(selected));
            // States match in the order added, so pressed and selected must come before the empty
            // set, which matches everything.
            states.addState(new int[]{android.R.attr.state_pressed}, selectedColor);
            states.addState(new int[]{android.R.attr.state_selected}, selectedColor);
        }
        if (unselected != null) {
            states.addState(new int[]{}, new ColorDrawable(resources.getColor(unselected)));
        }
        return states;
    }
}
