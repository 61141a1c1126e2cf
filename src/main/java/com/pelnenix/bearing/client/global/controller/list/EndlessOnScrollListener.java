package com.pelnenix.bearing.client.global.controller.list;

import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;

/**
 * Asks for the next page when a list is scrolled to its last rows, once until that page has
 * arrived (the list grew), and tells when the list reaches or leaves its end.
 */
public abstract class EndlessOnScrollListener extends RecyclerView.OnScrollListener {
    /** Rows from the end at which the next page is asked for. */
    private static final int THRESHOLD = 2;

    private final LinearLayoutManager layoutManager;
    private boolean loading;
    private int previousCount;
    private boolean atEnd;

    public EndlessOnScrollListener(LinearLayoutManager layoutManager) {
        this.layoutManager = layoutManager;
    }

    public abstract void onLoadMore();

    public abstract void onReachEnd();

    public abstract void onLeaveEnd();

    @Override
    public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
        int lastVisible = layoutManager.findLastVisibleItemPosition();
        int count = layoutManager.getItemCount();
        // The page counts as arrived once the item count grows. A load that adds nothing leaves
        // loading true until resetLoadingState.
        if (loading && count > previousCount) {
            loading = false;
        }
        previousCount = count;
        // With 20 rows and THRESHOLD 2, the next page is asked for once row 17 (20 - 1 - 2) is
        // visible.
        if (!loading && count > 0 && lastVisible >= count - 1 - THRESHOLD) {
            loading = true;
            onLoadMore();
        }
        checkHasReachedEnd();
    }

    public void resetLoadingState() {
        loading = false;
        // With previousCount at 0, any rows present count as growth on the next scroll.
        previousCount = 0;
    }

    public void resetAtEnd() {
        atEnd = false;
    }

    /**
     * Tells onReachEnd or onLeaveEnd when the last row comes into or goes out of view.
     */
    public void checkHasReachedEnd() {
        // The end is reached only when the last row is completely visible. An empty list is never
        // at its end.
        boolean end = layoutManager.getItemCount() > 0 && layoutManager.findLastCompletelyVisibleItemPosition() == layoutManager.getItemCount() - 1;
        if (end && !atEnd) {
            onReachEnd();
        } else if (!end && atEnd) {
            onLeaveEnd();
        }
        atEnd = end;
    }
}
