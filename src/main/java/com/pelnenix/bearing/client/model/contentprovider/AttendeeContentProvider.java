/*
 * Serves read-only attendee queries as a content provider. query joins the attendees table (alias
 * a) with contacts (alias c) on the contact id, applies an optional offset and limit taken from
 * the URI, and registers the URI for change notifications on the cursor it returns. getUri builds
 * the URIs it answers, and getProjection qualifies caller columns with the "a." alias and adds the
 * columns the join supplies, so projections should pass through it before reaching query. Insert,
 * update, delete and getType do nothing.
 */
package com.pelnenix.bearing.client.model.contentprovider;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.pelnenix.bearing.client.util.db.StorageManager;
import com.pelnenix.bearing.client.util.db.database.SQLiteQueryBuilderHolder;

import java.util.ArrayList;

public class AttendeeContentProvider extends ContentProvider {
	/**
	 * Wraps the path segment as "attendee/<query>/", so "all" becomes "attendee/all/".
	 */
	private static String getBasePath(String query) {
		return "attendee/" + query + "/";
	}
	
	public static Uri getUri(String path) {
		return Uri.parse("content://com.pelnenix.app8GGzMyuB24.attendee.provider/" + getBasePath(path));
	}

	/**
	 * Both joined tables are aliased, so bare names must be qualified; {"name"} becomes {"a.name",
	 * "a.sort_index", "c.is_linkedin_connection", "a.visible_on_attendee_list"}.
	 */
	public static String[] getProjection(String[] attendeeProjection) {
		ArrayList<String> attendeeProjectionInAliasedTable = new ArrayList<String>();
		for (String columnName : attendeeProjection) {
			attendeeProjectionInAliasedTable.add("a." + columnName);
		}
		attendeeProjectionInAliasedTable.add("a.sort_index");
		attendeeProjectionInAliasedTable.add("c.is_linkedin_connection");
		attendeeProjectionInAliasedTable.add("a.visible_on_attendee_list");

		return attendeeProjectionInAliasedTable.toArray(new String[]{});
	}
	
	// SUPER CLASS METHODS TO OVERRIDE:
	@Override
	public boolean onCreate() {
		return false;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		// setTables below replaces whatever tables this shared builder held from an earlier query.
		SQLiteQueryBuilderHolder sqLiteQueryBuilderHolder = StorageManager.getInstance().getWritableDatabase().getSQLiteQueryBuilder();
		// Join attendees with contacts to get linkedin information for each attendee
		String tableName = String.format("%s a LEFT OUTER JOIN %s c ON a.contact_id = c.oid",
				"attendees",
				"contacts");
		sqLiteQueryBuilderHolder.setTables(tableName);

		Cursor cursor = null;
		try {
			String limitString = null;
			String limitStr = uri.getQueryParameter("limit");
			String offsetStr = uri.getQueryParameter("offset");
			// Both parameters are required and form SQLite's "offset,limit" clause, so
			// limit=20&offset=40 gives "40,20"; with only one present no limit is applied.
			if (limitStr != null && offsetStr != null) {
				limitString = offsetStr + "," + limitStr;
			}

			// No grouping or having clause is used.
			cursor = sqLiteQueryBuilderHolder.query(projection, selection, selectionArgs, null, null, sortOrder, limitString);

			// make sure that potential listeners are getting notified
			if(cursor != null) {
				final ContentResolver contentResolver = getContentResolver();
				if (contentResolver != null) {
					cursor.setNotificationUri(contentResolver, uri);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			// Any failure is reported to the caller as a null cursor instead of an exception.
			cursor = null;
		}
		return cursor;
	}

	/**
	 * getContext is null before the provider is attached, in which case query skips the
	 * notification URI.
	 */
	private ContentResolver getContentResolver() {
		Context context = getContext();
		if (context == null) {
			return null;
		}

		return context.getContentResolver();
	}
	
	@Override
	public String getType(Uri uri) {
		return null;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		return null;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		return 0;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		return 0;
	}
}
