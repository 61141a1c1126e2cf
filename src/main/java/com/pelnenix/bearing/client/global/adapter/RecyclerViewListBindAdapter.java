/*
 * Stacks the sections in list order. The sections' row counts are added up from the first section
 * onward to map an adapter position to a binder index, which also serves as the view type, and to
 * an offset inside that section. Counts are read from the binders on every call and never cached,
 * so each lookup walks the list.
 */
package com.pelnenix.bearing.client.global.adapter;

import java.util.ArrayList;
import java.util.List;

/**
 * A RecyclerViewDataBindAdapter whose sections follow each other in a list.
 */
public class RecyclerViewListBindAdapter extends RecyclerViewDataBindAdapter {
    private final List<RecyclerViewDataBinder> binders = new ArrayList<>();

    /**
     * Appended sections move the total count, so the whole adapter is refreshed.
     */
    public void addAllBinder(List<RecyclerViewDataBinder> dataBinders) {
        binders.addAll(dataBinders);
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        int count = 0;
        for (RecyclerViewDataBinder binder : binders) {
            count += binder.getItemCount();
        }
        return count;
    }

    @Override
    public int getItemViewType(int position) {
        // E.g. sections of 3, 0 and 2 rows: position 4 gives running totals 3, 3 and 5 and so
        // index 2. A section with no rows never matches because the total does not grow.
        int rows = 0;
        for (int index = 0; index < binders.size(); index++) {
            rows += binders.get(index).getItemCount();
            if (position < rows) {
                return index;
            }
        }
        // Reached for a position at or past the total row count.
        throw new IndexOutOfBoundsException("no row " + position);
    }

    @Override
    protected RecyclerViewDataBinder getDataBinder(int viewType) {
        return binders.get(viewType);
    }

    @Override
    protected int getBinderPosition(int position) {
        int binderIndex = getItemViewType(position);
        // The offset in the section is the position less the section's first adapter position: 4 −
        // 3 = 1 in the example above.
        return position - getPosition(binders.get(binderIndex), 0);
    }

    @Override
    public int getPosition(RecyclerViewDataBinder binder, int binderPosition) {
        int position = 0;
        for (RecyclerViewDataBinder each : binders) {
            // Matches by identity. A binder that is not in the list gives -1, and binderPosition
            // is added without being checked against that binder's count.
            if (each == binder) {
                return position + binderPosition;
            }
            position += each.getItemCount();
        }
        return -1;
    }
}
