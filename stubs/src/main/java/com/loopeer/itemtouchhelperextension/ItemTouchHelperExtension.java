// Stand-in for loopeer's ItemTouchHelperExtension, which no registry serves: a row swiped in one of
// its callback's directions slides aside to reveal the actions behind it, and stays open until it
// is swiped back, another row is touched, or closeOpenedPreItem is called.
package com.loopeer.itemtouchhelperextension;

import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

public class ItemTouchHelperExtension implements RecyclerView.OnItemTouchListener {
    public static final int START = 16;
    public static final int END = 32;

    public abstract static class Callback {
        /** START and/or END: the directions in which the row may be swiped; 0 for none. */
        public abstract int getSwipeDirections(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder);

        /** How far, in pixels, the row slides to show its actions. */
        public abstract float getRevealWidth(RecyclerView.ViewHolder viewHolder);

        /** Moves the row content to dX (0 is closed). */
        public abstract void onChildDraw(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, float dX);
    }

    private final Callback callback;
    private RecyclerView recyclerView;
    private int touchSlop;
    private RecyclerView.ViewHolder touched;
    private RecyclerView.ViewHolder opened;
    private float downX, downY, startOffset, offset;
    private boolean swiping;

    public ItemTouchHelperExtension(Callback callback) {
        this.callback = callback;
    }

    public void attachToRecyclerView(RecyclerView recyclerView) {
        this.recyclerView = recyclerView;
        touchSlop = ViewConfiguration.get(recyclerView.getContext()).getScaledTouchSlop();
        recyclerView.addOnItemTouchListener(this);
    }

    public void closeOpenedPreItem() {
        if (opened != null) {
            callback.onChildDraw(recyclerView, opened, 0);
            opened = null;
        }
    }

    @Override
    public boolean onInterceptTouchEvent(RecyclerView rv, MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                View child = rv.findChildViewUnder(event.getX(), event.getY());
                touched = child != null ? rv.getChildViewHolder(child) : null;
                if (opened != null && opened != touched) {
                    closeOpenedPreItem();
                }
                downX = event.getX();
                downY = event.getY();
                startOffset = touched != null && touched == opened ? offset : 0;
                swiping = false;
                return false;
            case MotionEvent.ACTION_MOVE:
                float dx = event.getX() - downX;
                if (touched != null && Math.abs(dx) > touchSlop && Math.abs(dx) > Math.abs(event.getY() - downY)
                        && callback.getSwipeDirections(rv, touched) != 0) {
                    swiping = true;
                    rv.getParent().requestDisallowInterceptTouchEvent(true);
                }
                return swiping;
            default:
                return false;
        }
    }

    @Override
    public void onTouchEvent(RecyclerView rv, MotionEvent event) {
        if (!swiping || touched == null) {
            return;
        }
        float reveal = callback.getRevealWidth(touched);
        int directions = callback.getSwipeDirections(rv, touched);
        float min = (directions & START) != 0 ? -reveal : 0;
        float max = (directions & END) != 0 ? reveal : 0;
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_MOVE:
                offset = Math.max(min, Math.min(max, startOffset + event.getX() - downX));
                callback.onChildDraw(rv, touched, offset);
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // Past half the actions' width the row stays open; short of it, it closes.
                if (Math.abs(offset) > reveal / 2) {
                    offset = offset < 0 ? min : max;
                    opened = touched;
                } else {
                    offset = 0;
                    opened = null;
                }
                callback.onChildDraw(rv, touched, offset);
                swiping = false;
                break;
        }
    }

    /**
     * Empty here, so a child disallowing interception leaves a swipe in progress as it is; the
     * library, like ItemTouchHelper, ends the swipe.
     */
    @Override
    public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {
    }
}
