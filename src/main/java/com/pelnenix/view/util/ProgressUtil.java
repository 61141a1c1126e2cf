package com.pelnenix.view.util;

import android.content.res.ColorStateList;
import android.widget.ProgressBar;

import com.pelnenix.bearing.R;

/**
 * Colours spinners.
 */
public class ProgressUtil {

    /**
     * Outside an event the spinner takes the app's colour.
     */
    public static void themeIndeterminateProgressBarWithAppTheme(ProgressBar progressBar) {
        // A tint list with one colour, so the spinner looks the same in every state.
        progressBar.setIndeterminateTintList(ColorStateList.valueOf(progressBar.getResources().getColor(R.color.app_button_color)));
    }
}
