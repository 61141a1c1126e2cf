/*
 * The base for side-navigation sections. It holds the event, the resources and the current
 * JSONArray of items, and observers are told when that array is replaced. A subclass builds its
 * items in loadWithMore. asyncLoadWithMore runs that method on an AsyncTask background thread and
 * hands the Builder to finishLoading on the main thread, which swaps in the new data and notifies
 * observers. Builder accumulates item objects, each with a title, an optional nxurl and, through
 * buildListItem, a res_id.
 */
package com.pelnenix.bearing.client.eventguide.eventextras;

import android.content.res.Resources;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.pelnenix.bearing.client.global.service.CompassUriBuilder;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.view.util.ColorSetter;
import com.pelnenix.util.CCLogger;

import java.util.Observable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class NavigationItemsModel extends Observable {

    private static final String TAG = NavigationItemsModel.class.getSimpleName();

    private Event event;
    private Resources resources;

    /**
     * Null until the first load that returns a builder. Until then getCount returns 0 and getItem
     * returns null.
     */
    private JSONArray data;

    protected Event getEvent() {
        return event;
    }

    protected Resources getResources() {
        return resources;
    }

    public NavigationItemsModel(Resources resources, Event event) {
        this.resources = resources;
        this.event = event;
    }

    /**
     * loadWithMore runs in doInBackground, so subclasses must not touch views there. Each call
     * starts a separate task, and when loads overlap the last one to finish sets the data.
     */
    void asyncLoadWithMore() {
        AsyncTask<Void, Void, Builder> updateNavTask = new AsyncTask<Void, Void, Builder>() {
            @Override
            protected Builder doInBackground(Void ... params) {
                return loadWithMore();
            }

            @Override
            protected void onPostExecute(Builder builder) {
                finishLoading(builder);
            }
        };
        updateNavTask.execute();
    }

    /**
     * A null builder leaves the previous data in place and notifies no one. setChanged must come
     * before notifyObservers, or Observable skips the notification.
     */
    protected void finishLoading(Builder builder) {
        if (builder != null) {
            data = builder.build();
            setChanged();
            notifyObservers();
        }
    }

    public void onStop() {

    }

    public void setEvent(Event event) {
        this.event = event;
    }

    /**
     * The number of list items in this model
     */
    public int getCount() {
        return data != null ? data.length() : 0;
    }

    /**
     * Get a list item by index
     */
    public JSONObject getItem(int index) {
        // An out-of-range index makes getJSONObject throw JSONException. The exception is logged
        // and the method returns null, just as it does when no data has been loaded.
        if (data != null) {
            try {
                return data.getJSONObject(index);
            } catch (JSONException e) {
                CCLogger.error(getClass(), "getItem", "encountered exception " + e.getMessage());
            }
        }
        return null;
    }

    public void onExpanded() {
    }

    public void onCollapsed() {
    }

    /**
     *
     * @param convertView if not null, this view you can optionally recycle
     * @param isExpanded true if the parent list view item is expanded.  Can be used to change the drawable for an expand indicator
     */
     public abstract View bindHeaderView(LayoutInflater layoutInflater, View convertView, ViewGroup container, ColorSetter colorSetter,  boolean isExpanded);

    public String getSectionTitle() {
        return null;
    }

    public boolean getExpandedState() {
        return true;
    }

    public abstract int getHeaderViewLayoutRes();

    protected abstract Builder loadWithMore();

    /**
     * Each Builder owns a fresh array. Items are added to it in call order, and that order becomes
     * the display order.
     */
    static class Builder {

        JSONArray data = new JSONArray();

        /**
         * Creates a list item with a title and an optional nx url,
         * adding it to the data if requested.
         */
        protected JSONObject createListItem(String title, String href, boolean addToData) {
            // The href is passed through CompassUriBuilder.encodedPath before being stored as
            // nxurl. A null or empty href leaves the nxurl key out. With addToData false the
            // object is returned without being stored.
            JSONObject navItem = new JSONObject();
            try {
                navItem.put("title", title);
                if (!TextUtils.isEmpty(href))
                {
                	CompassUriBuilder uriBuilder = new CompassUriBuilder();
                	uriBuilder.encodedPath(href);
                	navItem.put("nxurl", uriBuilder.toString());
                }
            } catch (JSONException e) {
                CCLogger.error(getClass().getSimpleName() + ":getData encountered exception " + e.getMessage());
            }

            if (addToData)
                data.put(navItem);

            return navItem;
        }

        /**
         * Build a list item and add it to the nav items data {@link JSONArray}.
         */
        void buildListItem(String title, int resId, String nxUrl) {
            buildListItem(title, resId, nxUrl, true);
        }

        /**
         * res_id is put after createListItem may already have appended the object. It still shows
         * up in the built array, because the array holds this same object.
         */
        JSONObject buildListItem(String title, int resId, String nxUrl, boolean addToData) {
            JSONObject listItem = createListItem(title, nxUrl, addToData);
            try {
                listItem.put("res_id", resId);
            } catch (JSONException e) {
                CCLogger.error(TAG, "buildListItem", "encountered exception " + e.getMessage());
            }
            return listItem;
        }

        /**
         * Returns the builder's own array, not a copy, so later buildListItem calls on the same
         * builder would change the published data.
         */
        public JSONArray build() {
            return data;
        }
    }
}
