/*
 * Shows the user's schedule items in a RecyclerView, filled by MyScheduleHandler and filtered by
 * an optional day argument. The items list is shared with the inner adapter; reload replaces its
 * contents and notifies the adapter. A local broadcast receiver is registered in onStart and
 * unregistered in onStop. It reloads the list whenever the schedule items change while the
 * fragment is started.
 */
package com.pelnenix.bearing.client.eventguide.myschedule;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.global.controller.RecyclerFragment;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.model.ScheduleItem;
import com.pelnenix.util.date.DateUtility;
import com.pelnenix.view.EmptyScheduleRecyclerView;
import com.pelnenix.bearing.widget.GuideActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * The nx://mySchedule screen: the sessions and appointments of the user's schedule, in time
 * order; a row opens its detail.
 */
public class MyScheduleFragment extends RecyclerFragment {
    /** EmptyScheduleRecyclerView's my schedule mode. */
    private static final int MY_SCHEDULE_MODE = 3;

    /**
     * Used by both reload and the adapter's row clicks.
     */
    private final MyScheduleHandler handler = new MyScheduleHandler();
    private final List<ScheduleItem> items = new ArrayList<>();
    private final BroadcastReceiver scheduleChanged = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            reload();
        }
    };

    @Override
    protected int getContentId() {
        return R.layout.my_schedule_layout;
    }

    @Override
    protected Uri getListUri() {
        // No list URI: items come from the handler, not from a content query.
        return null;
    }

    @Override
    public void onViewCreated(View view, android.os.Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        getActivity().setTitle(R.string.side_nav_my_items_my_schedule);
        ((EmptyScheduleRecyclerView) getRecyclerView()).setEmptyViewMode(MY_SCHEDULE_MODE);
        // The adapter is set here, before onStart's reload calls notifyDataSetChanged on it.
        getRecyclerView().setAdapter(new ScheduleAdapter());
    }

    @Override
    public void onStart() {
        super.onStart();
        LocalBroadcastManager.getInstance(getContext()).registerReceiver(scheduleChanged, new IntentFilter("com.pelnenix.schedule.scheduleItemsChanged"));
        // Reloads on each start, since changes broadcast while stopped are not received.
        reload();
    }

    @Override
    public void onStop() {
        super.onStop();
        LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(scheduleChanged);
    }

    private void reload() {
        items.clear();
        // The day is null when there are no arguments or no day key, and the handler decides what
        // null selects.
        items.addAll(handler.getMySchedule(getArguments() != null ? getArguments().getString("day") : null));
        getRecyclerView().getAdapter().notifyDataSetChanged();
    }

    private class ScheduleAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // ViewHolder is abstract, hence the empty anonymous subclass.
            return new RecyclerView.ViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.detail_two_line_row, parent, false)) {
            };
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            final ScheduleItem item = items.get(position);
            ((TextView) holder.itemView.findViewById(R.id.detail_row_title)).setText(item.getName());
            // The start and end datetime strings are parsed and formatted in the selected event's
            // time zone. The subtitle appends ", " and the location when the location is not
            // empty.
            String time = DateUtility.formatDisplayableStartAndEndDate(DateUtility.stringToDate(item.getAsString("start_datetime")),
                    DateUtility.stringToDate(item.getAsString("end_datetime")), Event.getSelectedEventTimeZone(), true);
            ((TextView) holder.itemView.findViewById(R.id.detail_row_subtitle)).setText(TextUtils.isEmpty(item.getLocation()) ? time : time + ", " + item.getLocation());
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Sessions from the activities table and other schedule items get their detail
                    // URLs from different handler methods.
                    String url = "activities".equals(item.getEntityTableName()) ? handler.getNxUrlForActivity(item) : handler.getNxUrlForScheduleItem(item);
                    ((GuideActivity) getActivity()).navigateToLaunchItem(url, null);
                }
            });
        }

        @Override
        public int getItemCount() {
            return items.size();
        }
    }
}
