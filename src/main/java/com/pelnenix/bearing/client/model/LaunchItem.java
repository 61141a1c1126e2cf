package com.pelnenix.bearing.client.model;

import android.content.res.Resources;

import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.annotation.DBContext;
import com.pelnenix.bearing.client.util.resource.loadable.ILoadable;
import com.pelnenix.bearing.client.util.resource.loadable.ListLoadable;
import com.pelnenix.bearing.client.util.resource.loadable.ResLoadable;

import java.util.LinkedHashMap;
import java.util.List;

/**
 * A button of the event guide's launch area and side menu. A locked item needs the user signed in
 * (or registered) to open.
 */
@DatabaseTable(tableName = "launch_items")
public class LaunchItem extends Navigable {

    /**
     * Adds this table's columns after those of Navigable, which adds url.
     */
    @Override
    public LinkedHashMap<String, Class<?>> propertyNamesAndTypes() {
        LinkedHashMap<String, Class<?>> names = super.propertyNamesAndTypes();
        names.put("name", String.class);
        names.put("display_name", String.class);
        names.put("app_url", String.class);
        names.put("icon_name", String.class);
        names.put("themed_icon_name", String.class);
        names.put("icon_url", String.class);
        names.put("locked", Boolean.class);
        names.put("hidden", Boolean.class);
        names.put("position", Integer.class);
        return names;
    }

    /**
     * The items shown, in their order.
     */
    public static List<LaunchItem> getAllViewableItems() {
        // A null hidden counts as shown. A position tie leaves the order to the database.
        return findByCriteria(LaunchItem.class, "ifnull(hidden, 0) = 0", "position ASC");
    }

    public static boolean isActivityFeedInEventGuide() {
        for (LaunchItem item : getAllViewableItems()) {
            if (item.getUrl() != null && item.getUrl().startsWith("nx://eventCompass")) {
                return true;
            }
        }
        return false;
    }

    public String getName() {
        return getAsString("name");
    }

    public String getDisplayName() {
        return getAsString("display_name");
    }

    /**
     * The app a link opens, when the item links out.
     */
    public String getAppUrl() {
        return getAsString("app_url");
    }

    public String getIconName() {
        return getAsString("icon_name");
    }

    public String getThemedIconName() {
        return getAsString("themed_icon_name");
    }

    public boolean isLocked() {
        return getAsBoolean("locked");
    }

    /**
     * The icon: a bundled drawable with the icon's name (or its themed name), else the icon's url;
     * null when it has neither.
     */
    public ILoadable getLoadable(Resources resources) {
        // Drawables are looked up in the app's own package.
        String packageName = ApplicationDelegate.getContext().getPackageName();
        // The plain icon name is tried before the themed one, so it wins when both exist.
        for (String name : new String[]{getIconName(), getThemedIconName()}) {
            // getIdentifier gives 0 when no drawable has the name, and a null name counts as not
            // found.
            int drawable = name != null ? resources.getIdentifier(name, "drawable", packageName) : 0;
            if (drawable != 0) {
                return new ResLoadable(drawable);
            }
        }
        // Reached only when neither name matches a bundled drawable.
        String url = getAsString("icon_url");
        // The image is loaded for this item within the event's database.
        return url != null ? new ListLoadable(this, url, DBContext.DBContextType.EVENT) : null;
    }
}
