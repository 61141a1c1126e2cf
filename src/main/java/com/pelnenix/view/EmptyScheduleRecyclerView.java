/*
 * Extends an empty-state recycler view so that its empty placeholder shows an image and message
 * matching the current schedule screen mode. setupOtherEmptyStateView caches the placeholder's
 * image and text views. Each checkIfEmpty call, after the parent has decided visibility, then
 * fills them for the mode set through setEmptyViewMode.
 */
package com.pelnenix.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelnenix.bearing.R;

public class EmptyScheduleRecyclerView extends EmptyRecyclerView {

    TextView emptyTextView;
    ImageView emptyImageView;

    /**
     * Defaults to the plain schedule mode (0) until setEmptyViewMode is called.
     */
    private int emptyViewMode = EmptyScheduleRecyclerViewMode.SCHEDULE_SCHEDULE_MODE;

    // CONSTRUCTORS
    public EmptyScheduleRecyclerView(Context context) {
        super(context);
    }

    public EmptyScheduleRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public EmptyScheduleRecyclerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * The views are kept only if the ids exist with the expected types; otherwise the fields stay
     * null and checkIfEmpty changes nothing.
     */
    protected void setupOtherEmptyStateView(View emptyView) {
        super.setupOtherEmptyStateView(emptyView);
        if (emptyView.findViewById(R.id.empty_text) instanceof TextView) {
            emptyTextView = (TextView) emptyView.findViewById(R.id.empty_text);
        }
        if (emptyView.findViewById(R.id.empty_image) instanceof ImageView) {
            emptyImageView = (ImageView) emptyView.findViewById(R.id.empty_image);
        }
    }

    /**
     * Does not redraw the placeholder; the new mode only shows at the next checkIfEmpty call.
     */
    public void setEmptyViewMode(int mode) {
        emptyViewMode = mode;
    }

    protected void checkIfEmpty() {
        super.checkIfEmpty();

        // Content is set only while the parent has left the placeholder visible and both child
        // views were found.
        if (emptyView != null && emptyView.getVisibility() == View.VISIBLE && emptyImageView != null && emptyTextView != null) {
            // A mode value outside the five constants leaves whatever image and text were shown
            // before.
            switch (emptyViewMode) {
                case EmptyScheduleRecyclerViewMode.SCHEDULE_SCHEDULE_MODE:
                    emptyImageView.setImageResource(R.drawable.icon_schedule_empty);
                    emptyTextView.setText(R.string.schedule_schedule_empty_set);
                    break;

                case EmptyScheduleRecyclerViewMode.SCHEDULE_FILTER_MODE:
                    emptyImageView.setImageResource(R.drawable.icon_filter_empty);
                    emptyTextView.setText(R.string.schedule_schedule_filter_no_sessions);
                    break;

                case EmptyScheduleRecyclerViewMode.SCHEDULE_MY_SCHEDULE_MODE:
                    emptyImageView.setImageResource(R.drawable.icon_myschedule_empty);
                    emptyTextView.setText(R.string.schedule_my_schedule_empty_set);
                    break;

                case EmptyScheduleRecyclerViewMode.SCHEDULE_SEARCH_MODE:
                    emptyImageView.setImageResource(R.drawable.icon_search_empty);
                    emptyTextView.setText(R.string.schedule_search_results_empty_set);
                    break;

                // Uses the same image as the my-schedule mode, with a message for the case where
                // adding to the schedule is turned off.
                case EmptyScheduleRecyclerViewMode.SCHEDULE_MY_SCHEDULE_ADD_TO_SCHEDULE_HIDDEN_MODE:
                    emptyImageView.setImageResource(R.drawable.icon_myschedule_empty);
                    emptyTextView.setText(R.string.no_schedule_item_in_my_schedule_add_to_schedule_disabled);
                    break;

            }

        }
    }

    /**
     * Mode values accepted by setEmptyViewMode.
     */
    class EmptyScheduleRecyclerViewMode {
        public static final int SCHEDULE_SCHEDULE_MODE = 0;
        public static final int SCHEDULE_FILTER_MODE = 1;
        public static final int SCHEDULE_SEARCH_MODE = 2;
        public static final int SCHEDULE_MY_SCHEDULE_MODE = 3;
        public static final int SCHEDULE_MY_SCHEDULE_ADD_TO_SCHEDULE_HIDDEN_MODE = 4;
    }
}
