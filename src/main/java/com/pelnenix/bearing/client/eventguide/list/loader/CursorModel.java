/*
 * Base for list models backed by a Cursor, with the row layout described by a PositionTracker that
 * is created lazily. Every count is zero until the tracker exists. Subclasses supply cursor
 * access, closing and the content Uri.
 */
package com.pelnenix.bearing.client.eventguide.list.loader;

import android.database.Cursor;
import android.net.Uri;

import com.pelnenix.bearing.client.eventguide.list.PositionTracker;
import com.pelnenix.bearing.client.global.model.list.Model;

import java.util.ArrayList;
import java.util.List;

public abstract class CursorModel<T> extends Model<T> {	
	protected PositionTracker tracker;
	protected List<String> sectionHeaders;
	
	public PositionTracker getPositionTracker() {
		if (tracker == null) {
			tracker = new PositionTracker();
		}
		return tracker;
	}
	
	public int getRecordCount() {
		return tracker == null ? 0 : tracker.getDataCount();
	}
	
	public int getSectionHeaderCount() {
		return tracker == null ? 0 : tracker.getHeaderCount();
	}
	
	protected List<String> getSectionHeaders() {
		if(sectionHeaders == null){
			sectionHeaders = new ArrayList<String>();
		}
		return sectionHeaders;
	}

	@Override
	public boolean isEmpty() {
		return getCount() == 0;
	}
	
	@Override
	public int getCount() {
		// Counts every tracked row, headers and placeholders included. For example, 2 headers and
		// 5 data rows give 7 here but 5 from getRecordCount.
		return tracker == null ? 0 : tracker.size();
	}

	@Override
	public boolean hasMore(){
		// PagedListLoader asks for a next page only when this is true, so a model that pages must
		// override it.
		return false;
	}

	public Object cleanDuplicate() throws CloneNotSupportedException {
		throw new CloneNotSupportedException("not implemented");
	}
	
	public abstract Cursor getMergeCursor();
	public abstract void closeCursor();
	public abstract Uri getContentUri();
	public abstract boolean isClosed();
	public abstract boolean hasCursor(); 
}
