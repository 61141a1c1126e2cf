/*
 * Checks three custom views under Robolectric against a plain Activity. FancySpinner, inflated
 * from the splash layout, reads its ring count and stroke colour ids and paints its outer ring,
 * while one built in code still paints something. StyledButton, built from a synthetic attribute
 * set, takes its text colour and gets a state-list background. EmptyScheduleRecyclerView, given an
 * empty adapter, hides itself and shows its empty view filled with the text and image for the
 * chosen mode.
 */
package com.pelnenix.view;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.StateListDrawable;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelnenix.bearing.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class CustomViewsTest {
    /**
     * JUnit makes a fresh instance for each test, so each test gets its own activity, taken by
     * setup() through create, start and resume.
     */
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    @Test
    public void theFancySpinnerReadsItsAttributesByIndexAndDraws() {
        View splash = LayoutInflater.from(activity).inflate(R.layout.splash_layout, null);
        FancySpinner spinner = (FancySpinner) splash.findViewById(R.id.splash_spinner);
        // Ring count and stroke colours come from the attributes in splash_layout; strokeColors
        // holds colour resource ids, so ids are compared, not resolved colours.
        assertEquals(3, spinner.numberOfRings);
        assertArrayEquals(new int[]{R.color.app_button_color, R.color.cc_white, R.color.event_theme_color}, spinner.strokeColors);

        // An exact 64 by 64 measure and layout give the spinner the bitmap's size before it draws
        // into it.
        spinner.measure(View.MeasureSpec.makeMeasureSpec(64, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(64, View.MeasureSpec.EXACTLY));
        spinner.layout(0, 0, 64, 64);
        Bitmap bitmap = Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888);
        spinner.draw(new Canvas(bitmap));
        // The outer ring's arc starts at 3 o'clock, on the right edge.
        assertEquals(activity.getResources().getColor(R.color.app_button_color) | 0xFF000000, bitmap.getPixel(62, 32) | 0xFF000000);

        // one made in code draws its default rings
        FancySpinner plain = new FancySpinner(activity);
        plain.measure(View.MeasureSpec.makeMeasureSpec(64, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(64, View.MeasureSpec.EXACTLY));
        plain.layout(0, 0, 64, 64);
        Bitmap drawn = Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888);
        plain.draw(new Canvas(drawn));
        // Only a non-zero alpha is required at the same point; the default ring's colour is not
        // checked, just that something was painted there.
        assertNotEquals(0, Color.alpha(drawn.getPixel(62, 32)));
    }

    @Test
    public void theStyledButtonTakesItsColoursFromItsAttributes() {
        // The colours are given as @color references, so the button must resolve them to colour
        // values itself.
        AttributeSet attributes = Robolectric.buildAttributeSet()
                .addAttribute(R.attr.styledSelectedColor, "@color/app_button_color")
                .addAttribute(R.attr.styledUnselectedColor, "@color/cc_white")
                .addAttribute(R.attr.styledTextColor, "@color/app_navigation_bar_color")
                .build();
        StyledButton button = new StyledButton(activity, attributes);
        // LayoutInflater calls onFinishInflate after inflating a view from XML; building the
        // button directly skips that, so the test calls it before checking colours and background.
        button.onFinishInflate();
        // the theme's button style applies, as to any button from a layout
        assertTrue(button.isClickable());
        assertEquals(activity.getResources().getColor(R.color.app_navigation_bar_color), button.getCurrentTextColor());
        // Only the background's type is checked, not the selected and unselected colours inside
        // it.
        assertTrue(button.getBackground() instanceof StateListDrawable);
    }

    @Test
    public void theEmptyScheduleListShowsTheTextOfItsMode() {
        EmptyScheduleRecyclerView list = new EmptyScheduleRecyclerView(activity);
        // The empty view is built by hand as a FrameLayout holding views with the ids empty_text
        // and empty_image, and the assertions read those same views back.
        FrameLayout empty = new FrameLayout(activity);
        TextView text = new TextView(activity);
        text.setId(R.id.empty_text);
        ImageView image = new ImageView(activity);
        image.setId(R.id.empty_image);
        empty.addView(text);
        empty.addView(image);
        // The mode and the empty view are both set before setAdapter, after which visibility and
        // text are checked; the assertion on the text ties mode 3 to the
        // schedule_my_schedule_empty_set string.
        list.setEmptyViewMode(3);
        list.setEmptyView(empty);
        // The adapter reports zero items, so RecyclerView never asks it for a holder, and
        // onCreateViewHolder can return null.
        list.setAdapter(new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                return null;
            }

            @Override
            public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            }

            @Override
            public int getItemCount() {
                return 0;
            }
        });
        // Both visibilities are asserted, so the list must hide itself, not just show the empty
        // view over it.
        assertEquals(View.VISIBLE, empty.getVisibility());
        assertEquals(View.GONE, list.getVisibility());
        assertEquals(activity.getString(R.string.schedule_my_schedule_empty_set), text.getText().toString());
        // Only that some drawable was set on the image is checked, not which one.
        assertNotEquals(null, image.getDrawable());
    }
}
