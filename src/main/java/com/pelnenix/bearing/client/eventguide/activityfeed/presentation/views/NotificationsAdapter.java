/*
 * Binds the rows of a cursor with "message", "read" and "published_at" columns to notification
 * items. The cursor is set at construction and replaced by swapCursor, which redraws every row.
 */
package com.pelnenix.bearing.client.eventguide.activityfeed.presentation.views;

import android.database.Cursor;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.pelnenix.bearing.R;
import com.pelnenix.util.date.DateUtility;

/**
 * The rows of the event's notifications: the message and how long ago it was published, bold
 * while unread.
 */
class NotificationsAdapter extends RecyclerView.Adapter<NotificationsAdapter.ViewHolder> {

    static class ViewHolder extends RecyclerView.ViewHolder {
        final TextView message;
        final TextView time;

        ViewHolder(View view) {
            super(view);
            message = (TextView) view.findViewById(R.id.notification_message);
            time = (TextView) view.findViewById(R.id.notification_time);
        }
    }

    private Cursor cursor;

    NotificationsAdapter(Cursor cursor) {
        this.cursor = cursor;
    }

    void swapCursor(Cursor cursor) {
        this.cursor = cursor;
        notifyDataSetChanged();
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.notification_list_item, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        // Each bind moves the shared cursor to the row's position before reading from it. A read
        // value of 1 gives normal text, and any other value gives bold.
        cursor.moveToPosition(position);
        holder.message.setText(cursor.getString(cursor.getColumnIndex("message")));
        holder.message.setTypeface(null, cursor.getInt(cursor.getColumnIndex("read")) == 1 ? Typeface.NORMAL : Typeface.BOLD);
        // published_at is parsed by DateUtility.stringToDate and shown as elapsed time, so the
        // text is only as fresh as the last bind.
        holder.time.setText(DateUtility.getElapsedTimeInSmartFormat(DateUtility.stringToDate(cursor.getString(cursor.getColumnIndex("published_at")))));
    }

    @Override
    public int getItemCount() {
        // A null cursor counts as no rows, so the adapter can be created before any data arrives.
        return cursor != null ? cursor.getCount() : 0;
    }
}
