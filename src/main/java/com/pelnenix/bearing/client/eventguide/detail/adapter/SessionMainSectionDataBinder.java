/*
 * Binds the single header row of a session's detail from a SessionDetailMainSection. Every text
 * line goes through setText, which hides the view when its text is empty so the layout closes up.
 * A tap on any of the five buttons is reported to the callback as that button's index in BUTTONS,
 * which gives the numbering SessionDetailMainCallback documents. The schedule button's visibility,
 * label and enabled state come from the section's available schedule action.
 */
package com.pelnenix.bearing.client.eventguide.detail.adapter;

import android.graphics.Color;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.eventguide.myschedule.AvailableAction;
import com.pelnenix.bearing.client.global.adapter.RecyclerViewDataBindAdapter;
import com.pelnenix.bearing.client.global.adapter.RecyclerViewDataBinder;
import com.pelnenix.bearing.client.model.Session;
import com.pelnenix.bearing.client.model.SessionDetailMainSection;
import com.pelnenix.bearing.client.util.ImageLoader;

/**
 * The top of a session's detail: its picture, name, time, place, track, code and capacity, and
 * the buttons for notes, reminder, schedule, bookmark and photo.
 */
public class SessionMainSectionDataBinder extends RecyclerViewDataBinder<RecyclerView.ViewHolder> {
    /**
     * The order is the contract: each id's index is the number passed to bottomButtonClicked, so
     * reordering changes the meaning of every tap.
     */
    private static final int[] BUTTONS = {R.id.session_main_notes, R.id.session_main_reminder, R.id.session_main_schedule,
            R.id.session_main_bookmark, R.id.session_main_photo};

    private final SessionDetailMainCallback callback;
    private final SessionDetailMainSection section;

    public SessionMainSectionDataBinder(RecyclerViewDataBindAdapter adapter, SessionDetailMainCallback callback, SessionDetailMainSection section) {
        super(adapter);
        this.callback = callback;
        this.section = section;
    }

    @Override
    public RecyclerView.ViewHolder newViewHolder(ViewGroup parent) {
        return new RecyclerView.ViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.detail_session_main_section, parent, false)) {
        };
    }

    /**
     * Shows the view only when the text is non-empty; null hides it as well.
     */
    private static void setText(View root, int id, String text) {
        TextView view = (TextView) root.findViewById(id);
        view.setText(text);
        view.setVisibility(TextUtils.isEmpty(text) ? View.GONE : View.VISIBLE);
    }

    @Override
    public void bindViewHolder(RecyclerView.ViewHolder holder, int position) {
        View root = holder.itemView;
        ImageView image = (ImageView) root.findViewById(R.id.session_main_image);
        // The image is hidden when the section has no image URL.
        image.setVisibility(section.getImageUrl() != null ? View.VISIBLE : View.GONE);
        ImageLoader.loadImage(image, section.getImageUrl());
        setText(root, R.id.session_main_name, section.getSessionName());
        setText(root, R.id.session_main_time, section.getTime());
        setText(root, R.id.session_main_location, section.getLocationName());
        setText(root, R.id.session_main_track, section.getTrackName());
        // The colour is applied only when one is set; Color.parseColor accepts forms such as
        // "#RRGGBB" and throws IllegalArgumentException on a string it cannot parse.
        if (section.getTrackColor() != null) {
            ((TextView) root.findViewById(R.id.session_main_track)).setTextColor(Color.parseColor(section.getTrackColor()));
        }
        setText(root, R.id.session_main_code, section.getCodeName());
        setText(root, R.id.session_main_parent, section.getParentName());
        // Only the two full states produce the "full" label; any other capacity passes null, which
        // hides the capacity line.
        int capacity = section.getCapacityStatus();
        setText(root, R.id.session_main_capacity, capacity == Session.CAPACITY_FULL || capacity == Session.CAPACITY_FULL_BY_STATE
                ? root.getContext().getString(R.string.session_detail_full) : null);

        for (int i = 0; i < BUTTONS.length; i++) {
            // Each pass copies the index into a final local so the anonymous listener can capture
            // it: a tap on the reminder button calls bottomButtonClicked(1).
            final int button = i;
            root.findViewById(BUTTONS[i]).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    callback.bottomButtonClicked(button);
                }
            });
        }
        // The selected state shows whether a reminder is set or the session is bookmarked.
        root.findViewById(R.id.session_main_reminder).setSelected(section.hasReminder());
        root.findViewById(R.id.session_main_bookmark).setSelected(section.isBookmarked());
        Button schedule = (Button) root.findViewById(R.id.session_main_schedule);
        AvailableAction action = section.getAvailableScheduleAction();
        // Shown only when the user can add or remove the session; any other action hides the
        // button.
        schedule.setVisibility(action == AvailableAction.ADD_TO_SCHEDULE || action == AvailableAction.REMOVE_FROM_SCHEDULE ? View.VISIBLE : View.GONE);
        // Reads "remove" only for REMOVE_FROM_SCHEDULE and "add" in every other case, including
        // when the button is hidden.
        schedule.setText(action == AvailableAction.REMOVE_FROM_SCHEDULE ? R.string.session_detail_remove_from_schedule : R.string.session_detail_add_to_schedule);
        schedule.setEnabled(section.isScheduleButtonEnabled());
    }

    @Override
    public int getItemCount() {
        // The section is always a single row.
        return 1;
    }
}
