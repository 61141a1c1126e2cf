package com.pelnenix.bearing.client.eventguide.list.multilevel;

import android.content.Intent;
import android.database.Cursor;
import android.database.MergeCursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.support.v4.content.LocalBroadcastManager;

import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.annotation.DBContext;
import com.pelnenix.bearing.client.eventguide.list.loader.CursorModel;
import com.pelnenix.bearing.client.eventguide.list.loader.PagedListLoader;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.util.db.DatabaseQueryHelper;
import com.pelnenix.bearing.client.util.db.EventContentProvider;
import com.pelnenix.bearing.client.util.db.StorageManager;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * One level of a multilevel list (nx://multilevelList/?listName=..&listLevel=..), queried from the
 * selected event's database a page (queryPageSize rows) at a time, optionally filtered by a search
 * term. Each row is {oid, title, subtitle, nxurl}, and a session row also its bookmark
 * (favoriteOid, null when not bookmarked). The lists:
 * ScheduleByDay (days, then the sessions of a day), ScheduleByTopic (tags, then the sessions of a
 * tag), PagesByTag (the pages of a tag); any other name is a custom list of the event.
 */
public class JavaScriptListQueryCursorModel extends CursorModel<JSONArray> implements PagedListLoader.PagedModel {
    /**
     * Session rows of both schedule lists, with %s taking the WHERE condition. The LEFT JOIN keeps
     * unbookmarked sessions, whose favoriteOid is null.
     */
    private static final String SESSIONS = "SELECT a.oid AS oid, a.name AS title, a.location_name AS subtitle,"
            + " 'nx://detail?tableName=activities&oid=' || a.oid AS nxurl, b.oid AS favoriteOid FROM activities a"
            + " LEFT JOIN bookmarks b ON b.entity_table_name = 'activities' AND b.entity_record_oid = a.oid WHERE %s"
            + " ORDER BY a.start_datetime, a.name";

    private final Uri listUri;
    private final String searchTerm;
    private final List<Cursor> pages;
    /** The pages queried so far by paging from this model, which the next page follows. */
    private List<Cursor> paged;
    private boolean hasMore;
    private boolean closed;

    public JavaScriptListQueryCursorModel(Uri listUri, String searchTerm) {
        this(listUri, searchTerm, new ArrayList<Cursor>());
    }

    private JavaScriptListQueryCursorModel(Uri listUri, String searchTerm, List<Cursor> pages) {
        this.listUri = listUri;
        this.searchTerm = searchTerm;
        this.pages = pages;
        this.paged = pages;
    }

    private int getPageSize() {
        String pageSize = listUri.getQueryParameter("queryPageSize");
        // A missing or zero size means no LIMIT, so one page holds every row and hasMore stays
        // false. A non-numeric value throws NumberFormatException.
        return pageSize != null ? Integer.parseInt(pageSize) : 0;
    }

    /**
     * The statement of this level and its arguments.
     */
    private List<String> statement() {
        String listName = listUri.getQueryParameter("listName");
        String level = listUri.getQueryParameter("listLevel");
        // The quotes make LIKE match the oid whole inside tag_oids. Tag 12 gives %"12"%, which
        // does not match "123".
        String tag = "%\"" + listUri.getQueryParameter("tag_oid") + "\"%";
        List<String> statement = new ArrayList<>();
        // Only level "1" picks the days or tags. Any other level of those lists gives their
        // sessions.
        if ("ScheduleByDay".equals(listName) && "1".equals(level)) {
            // A day is the first ten characters of start_datetime. It serves as both oid and title
            // and is passed on as the day parameter.
            statement.add("SELECT DISTINCT substr(start_datetime, 1, 10) AS oid, substr(start_datetime, 1, 10) AS title, NULL AS subtitle,"
                    + " 'nx://multilevelList/?listName=ScheduleByDay&listLevel=2&day=' || substr(start_datetime, 1, 10) AS nxurl"
                    + " FROM activities WHERE start_datetime IS NOT NULL ORDER BY oid");
        } else if ("ScheduleByDay".equals(listName)) {
            statement.add(String.format(SESSIONS, "substr(a.start_datetime, 1, 10) = ?"));
            statement.add(listUri.getQueryParameter("day"));
        } else if ("ScheduleByTopic".equals(listName) && "1".equals(level)) {
            statement.add("SELECT t.oid AS oid, t.name AS title, NULL AS subtitle,"
                    + " 'nx://multilevelList/?listName=ScheduleByTopic&listLevel=2&tag_oid=' || t.oid AS nxurl FROM tags t"
                    + " WHERE EXISTS (SELECT 1 FROM activities a WHERE a.tag_oids LIKE '%\"' || t.oid || '\"%') ORDER BY t.name COLLATE NOCASE");
        } else if ("ScheduleByTopic".equals(listName)) {
            statement.add(String.format(SESSIONS, "a.tag_oids LIKE ?"));
            statement.add(tag);
        } else if ("PagesByTag".equals(listName)) {
            statement.add("SELECT oid, name AS title, NULL AS subtitle, 'nx://detail?tableName=pages&oid=' || oid AS nxurl"
                    + " FROM pages WHERE tag_oids LIKE ? ORDER BY name COLLATE NOCASE");
            statement.add(tag);
        } else {
            statement.add("SELECT oid, list_item_name AS title, NULL AS subtitle, app_url AS nxurl FROM custom_list_items"
                    + " WHERE list_name = ? ORDER BY sort_index");
            statement.add(listName);
        }
        return statement;
    }

    private Cursor queryPage(int page) {
        List<String> statement = statement();
        // The first element is the SQL; the rest are its arguments in placeholder order.
        String sql = statement.remove(0);
        if (searchTerm != null) {
            // Filters the level's rows by title in an outer query. Its argument goes last,
            // matching the placeholder that follows the level's own.
            sql = "SELECT * FROM (" + sql + ") WHERE title" + DatabaseQueryHelper.getBoundedLikeStatement();
            statement.add(DatabaseQueryHelper.getBoundedLikeValue(searchTerm));
        }
        if (getPageSize() > 0) {
            // Applied after the search filter, so pages count only matching rows. Size 20 and page
            // 2 give OFFSET 40.
            sql += " LIMIT " + getPageSize() + " OFFSET " + page * getPageSize();
        }
        SQLiteDatabase database = StorageManager.getInstance().getDatabase(DBContext.DBContextType.EVENT);
        Cursor cursor = database.rawQuery(sql, statement.toArray(new String[0]));
        // Counting runs the query now, on the calling thread, rather than when the list first
        // reads the cursor.
        cursor.getCount();
        return cursor;
    }

    /**
     * Queries the next page (off the main thread) into this model's pages; only a model not yet
     * shown takes one.
     */
    private void addPage() {
        Cursor page = queryPage(pages.size());
        pages.add(page);
        // A short page means no more rows. When rows end exactly on a page boundary, one more page
        // is queried and comes back empty.
        hasMore = getPageSize() > 0 && page.getCount() == getPageSize();
        // The tracker maps each list position to a row counted across all pages, from 0 to the
        // total minus one.
        getPositionTracker().clear();
        int rows = 0;
        for (Cursor each : pages) {
            rows += each.getCount();
        }
        for (int row = 0; row < rows; row++) {
            getPositionTracker().addData(row);
        }
        setState(ModelState.loaded);
    }

    /**
     * The first page queried again.
     */
    @Override
    public Object cleanDuplicate() {
        // Starts from no pages, so a content change reloads only the first page and drops any
        // paged ones.
        JavaScriptListQueryCursorModel model = new JavaScriptListQueryCursorModel(listUri, searchTerm);
        model.addPage();
        return model;
    }

    /**
     * Pages on, off the main thread: the list with the next page comes back as a new model, and
     * this one, which the loader pages from and may be on screen, keeps its rows.
     */
    @Override
    public PagedListLoader.PagedModel getNextPage() {
        // The new model gets a copy of the list of pages, sharing the same cursors, and then adds
        // the next page.
        JavaScriptListQueryCursorModel model = new JavaScriptListQueryCursorModel(listUri, searchTerm, new ArrayList<>(paged));
        model.addPage();
        // The next call pages on from the new model's rows.
        paged = model.pages;
        return model;
    }

    @Override
    public void broadcastPageLoad() {
        LocalBroadcastManager.getInstance(ApplicationDelegate.getContext()).sendBroadcast(new Intent("com.pelnenix.listPageFired", getDetailListUri()));
    }

    @Override
    public void broadcastPageEnd() {
        LocalBroadcastManager.getInstance(ApplicationDelegate.getContext()).sendBroadcast(new Intent("com.pelnenix.listPageEnd", getDetailListUri()));
    }

    @Override
    public Uri getDetailListUri() {
        return listUri;
    }

    @Override
    public boolean hasMore() {
        return hasMore;
    }

    /**
     * A list row as JSON, its columns as keys (a null column as JSON null).
     */
    @Override
    public Object getItem(int position) {
        // Walks the pages to turn the overall row into a row of one page. With pages of 20 and 20,
        // row 25 is row 5 of the second.
        int row = getPositionTracker().get(position);
        Cursor cursor = null;
        for (Cursor page : pages) {
            if (row < page.getCount()) {
                cursor = page;
                break;
            }
            row -= page.getCount();
        }
        // A row past the last page, or one the cursor cannot reach, yields null.
        if (cursor == null || !cursor.moveToPosition(row)) {
            return null;
        }
        JSONObject item = new JSONObject();
        try {
            for (String column : cursor.getColumnNames()) {
                int index = cursor.getColumnIndex(column);
                item.put(column, cursor.isNull(index) ? JSONObject.NULL : cursor.getString(index));
            }
        } catch (JSONException e) {
            return null;
        }
        return item;
    }

    public boolean hasAssets() {
        return false;
    }

    @Override
    public Cursor getMergeCursor() {
        // Builds one cursor over every page in order, anew on each call.
        return new MergeCursor(pages.toArray(new Cursor[0]));
    }

    @Override
    public void closeCursor() {
        for (Cursor page : pages) {
            page.close();
        }
        closed = true;
    }

    /**
     * Changes to the selected event's lists are told under this URI.
     */
    @Override
    public Uri getContentUri() {
        return EventContentProvider.buildEntityUri(Event.getSelectedEvent(), "list").build();
    }

    @Override
    public boolean isClosed() {
        return closed;
    }

    @Override
    public boolean hasCursor() {
        // Having no page yet and being closed both count as having no cursor, so the loader closes
        // neither.
        return !pages.isEmpty() && !closed;
    }
}
