/*
 * Shows the selected event's notifications in a recycler list, newest first, loaded from the event
 * content provider through a cursor loader. Each load records the newest row's published_at. When
 * the user leaves the list, markAsRead writes that timestamp back to the same notifications uri on
 * a background thread. Leaving means the page goes from visible to hidden, or the fragment pauses
 * while visible outside a configuration change. isVisible holds the last visibility hint so that
 * only a visible-to-hidden change counts.
 */
package com.pelnenix.bearing.client.eventguide.activityfeed.presentation.views;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.global.controller.RecyclerFragment;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.util.db.EventContentProvider;
import com.pelnenix.view.EmptyListViewHolder;

public class NotificationsFragment extends RecyclerFragment implements LoaderManager.LoaderCallbacks<Cursor> {

    NotificationsAdapter adapter;
    /**
     * Empty until a non-empty load arrives, and markAsRead does nothing while it is empty; an
     * empty later load keeps the previous value.
     */
    String lastPublishedAt = "";
    boolean isVisible;

    @Override
    protected Uri getListUri() {
        // Computed afresh on each call from the currently selected event.
        return EventContentProvider.buildEntityUri(Event.getSelectedEventOid(), "notifications").build();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View view = super.onCreateView(inflater, container, savedInstanceState);
        // Starts with no cursor; data arrives when the loader finishes.
        adapter = new NotificationsAdapter(null);
        getRecyclerView().setAdapter(adapter);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        EmptyListViewHolder vh = new EmptyListViewHolder(view);
        vh.setIconDrawableRes(R.drawable.icon_notifications);
        vh.setTitleText(getResources().getString(R.string.activity_feed_notifications_empty_set_title));
        vh.setDescriptionText(getResources().getString(R.string.activity_feed_notifications_empty_set_body));
        vh.actionButton.setVisibility(View.GONE);
        // The loader starts only after the empty-state view is set up.
        getLoaderManager().initLoader(R.id.cc_notifications_list_loader, null, this);
    }


    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // Only a change from true to false marks as read, so an initial false hint does nothing.
        if (!isVisibleToUser && isVisible) {
            markAsRead();
        }
        isVisible = isVisibleToUser;
    }

    public void markAsRead() {
        if (!TextUtils.isEmpty(lastPublishedAt)) {
            // Taken now: the task may run after the fragment is detached, when getActivity() is null.
            final ContentResolver contentResolver = getActivity().getContentResolver();
            AsyncTask<String, Void, Void> task = new AsyncTask<String, Void, Void>() {
                @Override
                protected Void doInBackground(String... strings) {
                    ContentValues values = new ContentValues();
                    // strings[0] is the timestamp and strings[1] the uri string, matching the
                    // argument order passed to executeOnExecutor.
                    values.put("published_at", strings[0]);
                    contentResolver.update(Uri.parse(strings[1]), values, null, null);
                    return null;
                }
            };
            // THREAD_POOL_EXECUTOR keeps the write from waiting behind other AsyncTasks on the
            // default serial executor.
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, lastPublishedAt, getListUri().toString());
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Skipped during configuration changes such as rotation, when the fragment is recreated
        // and the user has not left the list.
        if (!getActivity().isChangingConfigurations() && isVisible) {
            markAsRead();
        }
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // Descending order puts the newest notification in the first row, which onLoadFinished
        // reads.
        final String sort = String.format("%s DESC", "published_at");
        return new CursorLoader(getContext(), getListUri(), null, null, null, sort);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        // A null or empty cursor leaves lastPublishedAt as it was.
        if (data != null && data.getCount() > 0) {
            data.moveToFirst();
            lastPublishedAt = data.getString(data.getColumnIndex("published_at"));
        }
        if (adapter != null) {
            adapter.swapCursor(data);
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {

    }

    @Override
    protected int getContentId() {
        return R.layout.notification_layout;
    }
}
