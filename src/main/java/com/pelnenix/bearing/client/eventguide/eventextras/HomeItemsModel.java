/*
 * A header-only navigation section showing the event's name next to a tinted house icon. It never
 * loads list items: asyncLoadWithMore is a no-op and loadWithMore returns null, so getCount stays
 * 0. The constructor reads event.getName(), so it needs a non-null event.
 */
package com.pelnenix.bearing.client.eventguide.eventextras;

import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.view.util.ColorSetter;
import com.pelnenix.view.StyledTextView;

import org.json.JSONException;
import org.json.JSONObject;

class HomeItemsModel extends NavigationItemsModel {

    private String homeButtonTitle;

    HomeItemsModel(Resources resources, Event event) {
        super(resources, event);
        homeButtonTitle = event.getName();
    }

    @Override
    public int getHeaderViewLayoutRes() {
        return R.layout.list_item_expandable_event_extras_home_header;
    }

    @Override
    public String getSectionTitle() {
        return homeButtonTitle;
    }

    /**
     * Overridden as empty so that no background load is started for this section.
     */
    @Override
    void asyncLoadWithMore() {
    }

    @Override
    protected Builder loadWithMore() {
        return null;
    }

    JSONObject getHomeButtonItem() {
        Builder builder = new Builder();
        return builder.buildListItem(homeButtonTitle, R.drawable.house_icon, "nx://home", false);
    }

    @Override
    public View bindHeaderView(LayoutInflater inflater, View convertView, ViewGroup container, ColorSetter colorSetter, boolean isExpanded) {
        View view = convertView;
        if (view == null) {
            view = inflater.inflate(getHeaderViewLayoutRes(), container, false);
        }

        StyledTextView sectionTitle = (StyledTextView) view.findViewById(R.id.list_header_title);
        sectionTitle.setText(getSectionTitle());

        ImageView iconImageView = (ImageView) view.findViewById(R.id.list_header_icon);
        if (iconImageView != null) {
            // The icon id is read back from the built item. The catch falls back to the same house
            // icon if res_id cannot be read as an int.
            JSONObject item = getHomeButtonItem();
            Drawable icon;
            try {
                icon = getResources().getDrawable(item.getInt("res_id"));
            } catch (JSONException e) {
                icon = getResources().getDrawable(R.drawable.house_icon);
            }
            colorSetter.tintWithIconLabelColor(icon);
            iconImageView.setImageDrawable(icon);
        }

        return view;
    }

}
