/*
 * Keeps the event list and the set of downloaded oids apart and decides each row from both.
 * Positions below the event count are event rows, and one loading row follows while hasMore is
 * set. Each setter notifies the RecyclerView so rows are rebuilt. Each bound row reports taps and
 * deletes to the IEventAction listener, which must be set before rows are tapped.
 */
package com.pelnenix.bearing.client.eventdirectory.event;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.model.LightWeightEvent;
import com.pelnenix.bearing.client.util.ImageLoader;
import com.pelnenix.util.date.DateUtility;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * The directory's rows: one per event, then a loading row while more pages exist. A downloaded
 * event's row has a delete action behind it, shown by swiping the row.
 */
public class EventsListRecyclerAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private static final int TYPE_EVENT = 0;
    private static final int TYPE_LOADING = 1;

    private final List<LightWeightEvent> events = new ArrayList<>();
    /**
     * Oids of downloaded events; a row counts as downloaded only if its event's oid is in this
     * set.
     */
    private Set<String> downloaded = new HashSet<>();
    private boolean hasMore;
    private IEventAction eventActionListener;

    public void setEventActionListener(IEventAction eventActionListener) {
        this.eventActionListener = eventActionListener;
    }

    public void setHasMore(boolean hasMore) {
        this.hasMore = hasMore;
        notifyDataSetChanged();
    }

    public boolean hasMore() {
        return hasMore;
    }

    /**
     * Clears the list first, so null empties it; items that are not LightWeightEvent are skipped,
     * so mixed data keeps only its events.
     */
    public void swapData(List<Object> data) {
        events.clear();
        if (data != null) {
            for (Object item : data) {
                if (item instanceof LightWeightEvent) {
                    events.add((LightWeightEvent) item);
                }
            }
        }
        notifyDataSetChanged();
    }

    public void swapDownloadedEvent(Set<String> downloadedOids) {
        downloaded = downloadedOids;
        notifyDataSetChanged();
    }

    /**
     * Matches by oid rather than by object, removes only the first match and animates that one
     * row; an event not in the list changes nothing.
     */
    public void removeAnEvent(LightWeightEvent event) {
        for (int i = 0; i < events.size(); i++) {
            if (events.get(i).getOid().equals(event.getOid())) {
                events.remove(i);
                notifyItemRemoved(i);
                return;
            }
        }
    }

    @Override
    public int getItemCount() {
        // Three events with more pages to come give 4 rows: positions 0 to 2 are events and
        // position 3 is the loading row.
        return events.size() + (hasMore ? 1 : 0);
    }

    @Override
    public int getItemViewType(int position) {
        return position < events.size() ? TYPE_EVENT : TYPE_LOADING;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        if (viewType == TYPE_LOADING) {
            return new RecyclerView.ViewHolder(inflater.inflate(R.layout.list_item_loading, parent, false)) {
            };
        }
        return new EventViewHolder(inflater.inflate(R.layout.event_list_item, parent, false));
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The loading row has nothing to bind.
        if (holder instanceof EventViewHolder) {
            ((EventViewHolder) holder).bind(events.get(position));
        }
    }

    private static String dates(LightWeightEvent event) {
        DateFormat format = DateFormat.getDateInstance(DateFormat.MEDIUM);
        Date start = DateUtility.stringToDate(event.getStartDateAsString());
        Date end = DateUtility.stringToDate(event.getEndDateAsString());
        // Either date may be missing: start alone gives just the start date, end alone gives " - "
        // and the end date, and neither gives an empty string.
        return (start != null ? format.format(start) : "") + (end != null ? " - " + format.format(end) : "");
    }

    class EventViewHolder extends RecyclerView.ViewHolder {
        final View content;
        final TextView name;
        final TextView dates;
        final TextView status;
        final ImageView thumbnail;
        final View actions;

        EventViewHolder(View itemView) {
            super(itemView);
            content = itemView.findViewById(R.id.swipe_content);
            name = (TextView) itemView.findViewById(R.id.event_row_name);
            dates = (TextView) itemView.findViewById(R.id.event_row_dates);
            status = (TextView) itemView.findViewById(R.id.event_row_status);
            thumbnail = (ImageView) itemView.findViewById(R.id.event_row_thumbnail);
            actions = itemView.findViewById(R.id.swipe_actions);
        }

        void bind(final LightWeightEvent event) {
            // Read at bind time and captured by the click handlers, so a change to the downloaded
            // set reaches them only through a rebind, which swapDownloadedEvent triggers by
            // notifying.
            final boolean isDownloaded = downloaded.contains(event.getOid());
            name.setText(event.getName());
            dates.setText(EventsListRecyclerAdapter.dates(event));
            // Downloaded wins over locked: an event's "locked" type is only looked at when the
            // event is not downloaded, and any other type shows the download label.
            status.setText(isDownloaded ? R.string.directory_event_downloaded : "locked".equals(event.getType()) ? R.string.directory_event_locked : R.string.directory_event_download);
            ImageLoader.Options options = new ImageLoader.Options();
            options.placeHolderId = R.drawable.event_placeholder;
            ImageLoader.loadImage(thumbnail, event.getThumbUrl(), options);
            // A recycled row may have been left swiped open, so its content is moved back to rest
            // before reuse.
            content.setTranslationX(0);
            // Only downloaded events keep the delete action behind the row; other rows have
            // nothing to reveal.
            actions.setVisibility(isDownloaded ? View.VISIBLE : View.GONE);
            content.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    eventActionListener.openEvent(event, isDownloaded);
                }
            });
            itemView.findViewById(R.id.event_row_delete).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    eventActionListener.deleteEvent(event);
                }
            });
        }
    }
}
