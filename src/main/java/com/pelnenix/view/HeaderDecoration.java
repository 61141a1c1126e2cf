/*
 * Draws a header above the row at adapter position 0. getItemOffsets reserves the header's height
 * as top space on that row, and onDraw paints the header into that space, so it follows the row as
 * it scrolls. The header is never added to the list, so it is measured, laid out and drawn by
 * hand.
 */
package com.pelnenix.view;

import android.graphics.Canvas;
import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * Shows a view above a list's first row, scrolling with it.
 */
public class HeaderDecoration extends RecyclerView.ItemDecoration {
    private final View header;

    public HeaderDecoration(View header) {
        this.header = header;
    }

    private void measure(RecyclerView parent) {
        // Width matches the list exactly and height is unbounded, so the header takes its full
        // height; measuring on each offset pass picks up width changes.
        header.measure(View.MeasureSpec.makeMeasureSpec(parent.getWidth(), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        header.layout(0, 0, header.getMeasuredWidth(), header.getMeasuredHeight());
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        if (parent.getChildAdapterPosition(view) == 0) {
            measure(parent);
            outRect.set(0, header.getMeasuredHeight(), 0, 0);
        }
    }

    @Override
    public void onDraw(Canvas canvas, RecyclerView parent, RecyclerView.State state) {
        for (int i = 0; i < parent.getChildCount(); i++) {
            View child = parent.getChildAt(i);
            if (parent.getChildAdapterPosition(child) == 0) {
                canvas.save();
                // Shifting up from the first row's top by the header height puts the header in the
                // reserved gap; for example, a row at top 120 with a 100 px header draws it from
                // 20.
                canvas.translate(0, child.getTop() - header.getMeasuredHeight());
                header.draw(canvas);
                canvas.restore();
            }
        }
    }
}
