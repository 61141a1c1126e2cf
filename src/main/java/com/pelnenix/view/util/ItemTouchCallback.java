/*
 * A callback for ItemTouchHelperExtension that lets a row be swiped only while its swipe_actions
 * view exists and is visible. The reveal width is that view's width. Drawing moves only
 * swipe_content, so the actions stay in place underneath.
 */
package com.pelnenix.view.util;

import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.loopeer.itemtouchhelperextension.ItemTouchHelperExtension;
import com.pelnenix.bearing.R;

/**
 * Lets a row that has actions (swipe_actions) be swiped in the given directions: its content
 * (swipe_content) slides aside to show them.
 */
public class ItemTouchCallback extends ItemTouchHelperExtension.Callback {
    private final int dragDirections;
    private final int swipeDirections;

    public ItemTouchCallback(int dragDirections, int swipeDirections) {
        this.dragDirections = dragDirections;
        this.swipeDirections = swipeDirections;
    }

    @Override
    public int getSwipeDirections(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
        View actions = viewHolder.itemView.findViewById(R.id.swipe_actions);
        // Returning 0 turns swiping off for rows without visible actions.
        return actions != null && actions.getVisibility() == View.VISIBLE ? swipeDirections : 0;
    }

    @Override
    public float getRevealWidth(RecyclerView.ViewHolder viewHolder) {
        return viewHolder.itemView.findViewById(R.id.swipe_actions).getWidth();
    }

    @Override
    public void onChildDraw(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, float dX) {
        // Only the content moves while itemView stays put, so the actions behind it are uncovered
        // as dX grows.
        viewHolder.itemView.findViewById(R.id.swipe_content).setTranslationX(dX);
    }
}
