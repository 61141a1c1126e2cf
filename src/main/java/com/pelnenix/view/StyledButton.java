/*
 * A Button whose background and text color come from theme style values. A constructor maps the
 * StyledButton XML attributes to StyleConstants keys and passes them to StyleManager, which
 * returns styleValues. refreshThemeValues turns those values into a state drawable and a text
 * color; it runs from the attribute constructors and again after inflation.
 */
package com.pelnenix.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.widget.Button;

import com.pelnenix.bearing.R;
import com.pelnenix.view.util.StyleConstants;
import com.pelnenix.view.util.StyleManager;

public class StyledButton extends Button implements IThemeable {

    /**
     * Maps StyleConstants keys to resource ids. It is empty when the button is built from code, so
     * only the attribute constructors pick up XML style values.
     */
    protected SparseArray<Integer> styleValues;

    public StyledButton(Context context) {
        super(context);
        styleValues = new SparseArray<>();
    }

    public StyledButton(Context context, AttributeSet attrs) {
        // Goes through the three-argument constructor, which already builds styleValues; the lines
        // below then build them again from the same attributes.
        this(context, attrs, android.R.attr.buttonStyle);

        SparseArray<Integer> styleReference = new SparseArray<>();
        styleReference.put(R.styleable.StyledButton_styledUnselectedColor, StyleConstants.STATE_UNSELECTED);
        styleReference.put(R.styleable.StyledButton_styledSelectedColor, StyleConstants.STATE_SELECTED);
        styleReference.put(R.styleable.StyledButton_styledTextColor, StyleConstants.TEXT_COLOR);

        TypedArray styleAttributes = context.obtainStyledAttributes(attrs, R.styleable.StyledButton);
        styleValues = StyleManager.initializeStyle(getContext(), styleAttributes, this, styleReference);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        refreshThemeValues();
    }

    public StyledButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        SparseArray<Integer> styleReference = new SparseArray<>();
        styleReference.put(R.styleable.StyledButton_styledUnselectedColor, StyleConstants.STATE_UNSELECTED);
        styleReference.put(R.styleable.StyledButton_styledSelectedColor, StyleConstants.STATE_SELECTED);
        styleReference.put(R.styleable.StyledButton_styledTextColor, StyleConstants.TEXT_COLOR);

        TypedArray styleAttributes = context.obtainStyledAttributes(attrs, R.styleable.StyledButton);
        styleValues = StyleManager.initializeStyle(getContext(), styleAttributes, this, styleReference);
        refreshThemeValues();
    }

    /**
     * Skipped in the layout editor. Subclasses that override setThemedImage receive the drawable
     * there instead of it becoming the background.
     */
    public void refreshThemeValues() {
        if (isInEditMode()) {
            return;
        }
        setThemedImage(StyleManager.loadThemedStates(this, styleValues));
        if (styleValues != null && styleValues.get(StyleConstants.TEXT_COLOR) != null) {
            // The stored value is a color resource id, resolved here to a color.
            setTextColor(getContext().getResources().getColor(styleValues.get(StyleConstants.TEXT_COLOR)));
        }
    }

    public void setThemedImage(Drawable image) {
        // Padding is saved before and restored after setBackground, because a new background can
        // replace the view's padding with the drawable's own. The array holds left, right, top,
        // bottom, so the indices are reordered for setPadding.
        int[] size = new int[]{getPaddingLeft(), getPaddingRight(), getPaddingTop(), getPaddingBottom()};
        this.setBackground(image);
        setPadding(size[0], size[2], size[1], size[3]);
    }

    public Drawable getThemedImage() {
        return this.getBackground();
    }

}
