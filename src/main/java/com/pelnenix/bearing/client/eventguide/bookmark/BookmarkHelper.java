/*
 * Keeps bookmark buttons in list rows in step with a bookmark store, and reports newly created
 * bookmarks to analytics. For a row, initButton attaches a BookmarkMetadata tag. Then loadBookmark
 * fills in the oid, sets the selected state from the item's favoriteOid and installs a click
 * listener that toggles the store, updates the JSON item and redraws the adapter. For a single
 * item, toggleBookmarkSingleAsync runs BookmarkTask to create or delete a bookmark and then
 * notifies the selected event's activity-tracks list. The row path uses the table name stored on
 * the helper, while the single-item path takes its table name as an argument.
 */
package com.pelnenix.bearing.client.eventguide.bookmark;

import android.content.ContentResolver;
import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.ImageButton;

import com.pelnenix.bearing.analytics.AnalyticsEngine;
import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.global.controller.list.ADataSourceAdapter;
import com.pelnenix.bearing.client.model.Bookmark;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.navigation.access.AccessHandler;
import com.pelnenix.bearing.client.util.db.EventContentProvider;
import com.pelnenix.util.analytics.TrackedActionType;
import com.pelnenix.util.analytics.TrackedParameterContext;

import java.util.concurrent.Executor;

import org.json.JSONException;
import org.json.JSONObject;

public class BookmarkHelper {

	private static final String TAG = BookmarkHelper.class.getSimpleName();
	public FragmentActivity context;
	public AccessHandler accessHandler;
	private String tableName;
	private int buttonResource;

	public BookmarkHelper(FragmentActivity context, String tableName, int buttonResource) {
		this.context = context;
		setTableName(tableName);
		setButtonResource(buttonResource);
	}

	public BookmarkHelper() {
	}

	public void setTableName(String tableName) {
		this.tableName = tableName;
	}

	public int getButtonResource() {
		return buttonResource;
	}

	public void setButtonResource(int buttonResource) {
		this.buttonResource = buttonResource;
	}

	/**
	 * A row counts as bookmarked when favoriteOid holds anything but JSON null. A missing key
	 * makes get throw JSONException, which is swallowed and gives false.
	 */
	private boolean isBookmark(JSONObject item) {
		boolean bookmark = false;
		try {
			if (item != null && item.get("favoriteOid") != JSONObject.NULL)
				bookmark = true;
		} catch (JSONException e) {
		}
		return bookmark;
	}

	/**
	 * A null oid skips the store and reports false, meaning not bookmarked; otherwise the store's
	 * toggle result is the new state.
	 */
	public boolean toggleBookmark(String oid) {
		boolean bookmark = false;
		if (oid != null)
			bookmark = Bookmark.toggleBookmark(tableName, oid);
		return bookmark;
	}

	/**
	 * Must run before loadBookmark, which returns false and leaves a button untouched when it has
	 * no BookmarkMetadata tag.
	 */
	public void initButton(ImageButton button) {
		button.setTag(new BookmarkMetadata());
	}

	/**
	 * Returns false without changing the button when the button or item is null, the item has no
	 * favoriteOid key, or the tag is missing; otherwise it binds oid, selection and listener and
	 * returns true.
	 */
	public boolean loadBookmark(ImageButton button, JSONObject item, ADataSourceAdapter adapter) {
		if (button == null || item == null || !item.has("favoriteOid"))
			return false;
		BookmarkMetadata md = (BookmarkMetadata) button.getTag();
		if (md == null)
			return false;
		md.oid = item.optString("oid");
		if (isBookmark(item))
			button.setSelected(true);
		else
			button.setSelected(false);
		// A new listener on each bind ties clicks to this item, because a recycled button may have
		// been bound to another row before.
		button.setOnClickListener(new BookmarkListener(adapter, item));
		return true;
	}

	/**
	 * Only creation is reported: for true the action is EVENT_BOOKMARK_CREATED and is sent to
	 * AnalyticsEngine; for false nothing is logged and null is returned.
	 */
	public static TrackedActionType logMetric(boolean bookmark, TrackedParameterContext actionContext, String tableName, String oid) {
		TrackedActionType actionType = null;
		if (bookmark)
			actionType = TrackedActionType.EVENT_BOOKMARK_CREATED;
		if (bookmark)
			AnalyticsEngine.logBookmarkMetrics(actionType, actionContext, tableName, oid);
		return actionType;
	}

	/**
	 * Writes and syncs on the calling thread, then notifies the activity-tracks list whether or
	 * not the create succeeded.
	 */
	public boolean bookmarkSingle(String oid, String tableName) {
		boolean created = Bookmark.createBookmarkAndSync(oid, tableName);
		notifyActivityTrackChanged();
		return created;
	}

	/**
	 * Mirrors bookmarkSingle for deletion; the notify also happens whether or not the delete
	 * succeeded.
	 */
	public boolean unBookmarkSingle(String oid, String tableName) {
		boolean deleted = Bookmark.deleteBookmarkAndSync(oid, tableName);
		notifyActivityTrackChanged();
		return deleted;
	}

	/**
	 * Listeners on the activity-tracks list of the selected event are told to requery, once the
	 * bookmark is written; with no selected event nothing is sent.
	 */
	private void notifyActivityTrackChanged() {
		Event event = Event.getSelectedEvent();
		if (event == null)
			return;
		Context appContext = ApplicationDelegate.getContext();
		Uri uri = EventContentProvider.buildListUri(event, "activity-tracks").build();
		ContentResolver resolver = appContext.getContentResolver();
		resolver.notifyChange(uri, null);
	}

	/**
	 * Uses AsyncTask's shared THREAD_POOL_EXECUTOR, so several tasks can run at once. oid and
	 * tableName go in as the first and second parameters, the order doInBackground reads them in.
	 */
	public void toggleBookmarkSingleAsync(String oid, String tableName, boolean bookmark) {
		BookmarkHelper.BookmarkTask task = new BookmarkTask(bookmark);
		Executor executor = AsyncTask.THREAD_POOL_EXECUTOR;
		task.executeOnExecutor(executor, oid, tableName);
	}

	/**
	 * Tag on each bookmark button, holding the oid of the row it is currently bound to.
	 */
	public static class BookmarkMetadata {
		public String oid;
	}

	class BookmarkListener implements View.OnClickListener {
		JSONObject item;
		ADataSourceAdapter adapter;

		BookmarkListener(ADataSourceAdapter adapter, JSONObject item) {
			this.adapter = adapter;
			this.item = item;
		}

		@Override
		public void onClick(View view) {
			BookmarkMetadata md = (BookmarkMetadata) view.getTag();
			if (md == null)
				return;
			// The AccessHandler is found once by its fragment tag and cached on the helper; with
			// no context or no such fragment, the login redirect is skipped.
			if (accessHandler == null && context != null)
				accessHandler = (AccessHandler) context.getSupportFragmentManager().findFragmentByTag(AccessHandler.TAG);
			// The login redirect is only requested; the toggle below still runs right after it.
			if (accessHandler != null)
				accessHandler.redirectToLoginPage(true, "loginToSyncBookmarks", null, null);
			// The store is toggled before the local item is set, and the button state comes
			// from the store's result.
			handleBookmarkSelection(view);
			try {
				// The item follows the button's stored state so the adapter redraws it correctly:
				// true marks bookmarked, JSON null marks not bookmarked.
				item.put("favoriteOid", view.isSelected() ? true : JSONObject.NULL);
			} catch (JSONException e) {
			}
			adapter.notifyDataSetChanged();
		}

		/**
		 * Toggles the store, sends the list-context metric (logged only when the result is a
		 * creation) and sets the button's selected state from the result.
		 */
		protected void handleBookmarkSelection(View view) {
			ImageButton button = (ImageButton) view;
			BookmarkMetadata md = (BookmarkMetadata) view.getTag();
			if (md == null)
				return;
			boolean bookmark = toggleBookmark(md.oid);
			logMetric(bookmark, TrackedParameterContext.ACTION_CONTEXT_LIST, tableName, md.oid);
			button.setSelected(bookmark);
		}
	}

	/**
	 * Sets one item's bookmark to a fixed state off the UI thread; the Boolean it returns is the
	 * result of the store call.
	 */
	class BookmarkTask extends AsyncTask<String, Void, Boolean> {

		private boolean bookmark;

		BookmarkTask(boolean bookmark) {
			this.bookmark = bookmark;
		}

		@Override
		protected Boolean doInBackground(String... str) {
			String oid = str[0];
			String tableName = str[1];
			// The bookmark is set to the state given to the constructor, which the metric reports too.
			boolean ret = bookmark ? bookmarkSingle(oid, tableName) : unBookmarkSingle(oid, tableName);
			logMetric(bookmark, TrackedParameterContext.ACTION_CONTEXT_DVS, tableName, oid);
			return ret;
		}
	}

}
