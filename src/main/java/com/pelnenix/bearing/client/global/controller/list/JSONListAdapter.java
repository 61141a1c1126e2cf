package com.pelnenix.bearing.client.global.controller.list;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import com.pelnenix.bearing.client.eventguide.bookmark.BookmarkHelper;
import com.pelnenix.bearing.client.eventguide.list.multilevel.JavaScriptListQueryCursorModel;
import com.pelnenix.bearing.client.global.controller.list.binder.ImageBinder;
import com.pelnenix.bearing.client.global.model.list.Model;
import com.pelnenix.bearing.client.util.resource.handler.ILoadableHandler;
import com.pelnenix.bearing.client.util.resource.loadable.ILoadable;
import com.pelnenix.view.LoadableImageView;
import com.pelnenix.view.RoundedLoadableImageView;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * getView performs the retrieval of data from the model, binding of view
 * holders for js generated list views.
 */
public class JSONListAdapter
    extends ADataSourceAdapter {

    private BookmarkHelper bookmarkHelper;
    private ILoadableHandler handler;

    protected LayoutInflater inflater;
    protected int layoutResource;
    protected String[] fromKeys;
    protected int[] toResources;

    ImageBinder imageBinder;

    /**
     * Construct an adapter that will perform data binding against a data source.
     *
     * @param context        android.content.Context
     * @param model          Model to reflect data source
     * @param layoutResource to inflate from context
     * @param fromKeys       data set keys
     * @param toResources    text view ids bound to the keys
     * @param imageBinder    ImageBinder implementation used to get loadable icon from data object
     * @throws RuntimeException
     */
    public JSONListAdapter(Context context, Model<JSONArray> model,
                           int layoutResource, String[] fromKeys, int[] toResources, ImageBinder imageBinder)
        throws RuntimeException {
        this(context, model, layoutResource, fromKeys, toResources);
        this.imageBinder = imageBinder;
    }

    /**
     * Construct an adapter that will perform data binding against a data source.
     *
     * @param context        android.content.Context
     * @param model          Model to reflect data source
     * @param layoutResource to inflate from context
     * @param fromKeys       data set keys
     * @param toResources    text view ids bound to the keys
     * @throws RuntimeException
     */
    public JSONListAdapter(Context context, Model<JSONArray> model,
                           int layoutResource,
                           String[] fromKeys, int[] toResources)
        throws RuntimeException {
        super();

        setModel(model);
        this.layoutResource = layoutResource;
        this.fromKeys = fromKeys;
        this.toResources = toResources;

        if (context != null) {
            inflater = LayoutInflater.from(context);
        }
    }

    /**
     * Sets a reference to an instance of {@link BookmarkHelper} which will be used to manage this
     * list adapter's bookmarks.  If set, it enables bookmarking for this adapter and causes
     * {@link #bookmarksEnabled()} to return true.
     * @param bookmarkHelper A BookmarkHelper instance used for bookmark handling.
     */
    public void setBookmarkHelper(BookmarkHelper bookmarkHelper) {
        this.bookmarkHelper = bookmarkHelper;
    }

    /**
     * Indicates whether bookmarking has been enabled for this adapter, or any subclasses.
     * @return
     *      Whether bookmarking is enabled or not.
     */
    public boolean bookmarksEnabled() {
        return bookmarkHelper != null;
    }

    protected BookmarkHelper getBookmarkHelper() {
        return bookmarkHelper;
    }

    protected LayoutInflater getInflater() {
        return inflater;
    }

    /**
     * Set our bitmap handler for this ListAdapter.
     *
     * @param handler   ILoadableHandler.
     */
    public void setBitmapHandler(ILoadableHandler handler) {
        this.handler = handler;
    }

    public ILoadableHandler getBitmapHandler() {
        return handler;
    }

    protected ILoadable getLoadable(JSONObject json) {
        ILoadable result = null;

        if (isLoadable(json)) {
            // Only reached when isLoadable is true, which requires a non-null imageBinder.
            result = imageBinder.getLoadable(json);
        }

        return result;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        ViewHolder holder;

        // A recycled view is reused only if it carries a holder; untagged views are inflated
        // fresh.
        if (view != null && view.getTag() != null) {
            holder = (ViewHolder) view.getTag();
        } else {
            // Needs a non-null context at construction; otherwise inflater is null and this
            // throws.
            view = inflater.inflate(layoutResource, parent, false);
            holder = bindViewHolder(view);

            if (view != null) {
                view.setTag(holder);
            }
        }

        // bind holder with data from the model
        Object jsonObject = getItem(position);

        // the data at this position is a JSONObject
        if (jsonObject instanceof JSONObject) {
            JSONObject data = (JSONObject) jsonObject;

            loadView(holder, data, position);
        }

        // Obtain the UI accessibility label from the adapter position number.
        if (view != null) {
            // The content description is the position number as text, e.g. "3".
            view.setContentDescription(String.valueOf(position));
        }

        return view;
    }

    /**
     * Binds the views of the given ViewHolder. A viewholder defines the data binding that we are using within this adapter.
     * If a subclass Adapter has a different data binding mechanism, this method must be overridden.
     * Recommend overriding this along with the <code>loadView</code> method.
     **/
    protected ViewHolder bindViewHolder(View view, ViewHolder holder) {

        // -1 from the binder means the layout has no image view to bind.
        if (imageBinder != null && imageBinder.getBoundResource() != -1) {
            holder.setImageView((LoadableImageView) view.findViewById(imageBinder.getBoundResource()));

            if (holder.getImageView() != null) {
                // Push our handler down to the LoadableImageView, if one exists in our imageBinder and view.
                holder.getImageView().setBitmapHandler(getBitmapHandler());
            }
        }

        if (bookmarksEnabled()) {
            holder.bookmark =
                    (ImageButton) view.findViewById(getBookmarkHelper().getButtonResource());
            getBookmarkHelper().initButton(holder.bookmark);
        }

        // fromKeys and toResources are paired by index, so toResources must be at least as long as
        // fromKeys.
        holder.textViews = new TextView[fromKeys.length];

        for (int i = 0; i < fromKeys.length; i++) {
            holder.textViews[i] = (TextView) view.findViewById(toResources[i]);
        }

        return holder;
    }

    protected ViewHolder bindViewHolder(View view) {
        return bindViewHolder(view, new ViewHolder());
    }

    /**
     * Determine if there is a loadable image.
     **/
    boolean isLoadable(JSONObject json) {
        boolean result = false;

        if (json != null && imageBinder != null && imageBinder.hasLoadableKeys()) {
            // An empty JSON object gets no image even when the binder has loadable keys.
            result = json.length() > 0;
        }

        return result;
    }

    /**
     * Perform data binding for a single ListView element based on the data set position and json
     * data object found at position.
     *
     * @param holder   viewholder associated with the current list view instance,
     *                 instantiated in view.getTag()
     *                 may be overridden to provide alternate data binding for position
     * @param json
     * @param position
     */
    public void loadView(ViewHolder holder, JSONObject json, int position) {

        // Rows with no holder or no data keep whatever the recycled view showed before.
        if (holder == null || json == null) {
            return;
        }

        if (holder.getImageView() != null) {

            // load the thumbnail into the image view
            loadThumbnail(holder.getImageView(), json);
        }

        if (bookmarksEnabled()) {
            // holder.bookmark is set only when bookmarks were enabled at bind time; enabling them
            // later leaves recycled holders with a null button.
            if (getBookmarkHelper().loadBookmark(holder.bookmark, json, this)) {
                holder.bookmark.setVisibility(View.VISIBLE);
            } else {
                holder.bookmark.setVisibility(View.GONE);
            }
        }

        // Set all the TextView children
        for (int i = 0; i < fromKeys.length; i++) {
            String s = null;
            String schemaKey = fromKeys[i];

            // JSON null and missing keys both give a null string, so the text view is hidden
            // instead of showing "null".
            if (!json.isNull(schemaKey)) {
                s = json.optString(schemaKey);
            }

            setupHolder(holder.textViews[i], s);

        }
    }

    /**
     * ViewHolder defines the definition of a view (data binding) that this Adapter will use
     * from an external definition, typically an xml layout.
     */
    public static class ViewHolder {
        public LoadableImageView imageView;
        public ImageButton bookmark;
        public TextView[] textViews;

        public void setImageView(LoadableImageView imageView) {
            this.imageView = imageView;
        }

        public LoadableImageView getImageView() {
            return imageView;
        }
    }


    protected void setupHolder(TextView holder, String value) {

        // Empty or null values hide the view with GONE so it takes no space.
        if (!TextUtils.isEmpty(value)) {
            holder.setVisibility(View.VISIBLE);
            holder.setText(value);
        } else {
            holder.setVisibility(View.GONE);
        }
    }

    /**
     * Loads a thumbnail into the ImageView.
     *
     * @param imageView The view to load the image into
     * @param json      Data object providing the loadable
     */
    protected void loadThumbnail(LoadableImageView imageView, JSONObject json) {

        ILoadable loadable = getLoadable(json);

        imageView.setLoadable(loadable);

        if (loadable != null) {
            imageView.setVisibility(View.VISIBLE);
        } else {
            // Hide the ImageView if there is no resource; a cursor model without assets
            // removes it from the layout entirely
            if (getModel() instanceof JavaScriptListQueryCursorModel
                    && !(((JavaScriptListQueryCursorModel) getModel()).hasAssets())) {
                imageView.setVisibility(View.GONE);
            } else {
                imageView.setVisibility(View.INVISIBLE);
            }
        }
    }

    public static class RoundedViewHolder extends JSONListAdapter.ViewHolder {

        public RoundedLoadableImageView roundImageView;

        @Override
        public void setImageView(LoadableImageView imageView) {
            // The cast throws unless the bound view is a RoundedLoadableImageView; getImageView
            // reads only this field.
            roundImageView = (RoundedLoadableImageView) imageView;
        }

        @Override
        public LoadableImageView getImageView() {
            return this.roundImageView;
        }
    }
}
