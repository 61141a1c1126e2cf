/*
 * Supplies the event-guide section of the side navigation. Each viewable launch item becomes a
 * list entry, and the same items are kept by oid so getLaunchItem can find them later. The
 * expanded or collapsed state is stored per event under "isEventGuideExpanded". With no event
 * nothing is stored, and the section reports itself expanded.
 */
package com.pelnenix.bearing.client.eventguide.eventextras;

import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.global.helper.PreferencesHelper;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.model.LaunchItem;
import com.pelnenix.util.CCLogger;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONException;
import org.json.JSONObject;

class EventGuideItemsModel extends BadgeableNavigationItemsModel {

    /**
     * Filled in loadWithMore, which the base class runs on an AsyncTask background thread. The
     * concurrent map lets getLaunchItem read it without extra locking.
     */
    private Map<String, LaunchItem> launchItemMap = new ConcurrentHashMap<String, LaunchItem>();

    private final String eventGuideSection;

    EventGuideItemsModel(Resources resources, Event event, UriChangeObserver observer, LocalBroadcastManager broadcastManager) {
        super(resources, event, observer, broadcastManager);
        eventGuideSection = resources.getString(R.string.side_nav_event_guide);
    }

    @Override
    public void onCollapsed() {
        super.onCollapsed();

        if (getEvent() != null)
            PreferencesHelper.setBooleanPreferenceForEvent(getEvent().getOid(), "isEventGuideExpanded", false);
    }

    @Override
    public void onExpanded() {
        super.onExpanded();

        if (getEvent() != null)
            PreferencesHelper.setBooleanPreferenceForEvent(getEvent().getOid(), "isEventGuideExpanded", true);
    }

    @Override
    public boolean getExpandedState() {
        // Without an event there is no preference key to read, so the section defaults to
        // expanded.
        return getEvent() != null ? PreferencesHelper.getBooleanPreferenceForEvent(getEvent().getOid(), "isEventGuideExpanded") : true;
    }

    @Override
    public String getSectionTitle() {
        return eventGuideSection;
    }

    LaunchItem getLaunchItem(String oid) {
        return launchItemMap.get(oid);
    }

    @Override
    protected Builder loadWithMore() {
        Builder builder = new Builder();
        List<LaunchItem> launchItems = LaunchItem.getAllViewableItems();
        // Clearing before refilling drops items that are no longer viewable. Between the clear and
        // the refill, getLaunchItem can return null for items that are about to come back.
        launchItemMap.clear();
        if (launchItems != null) {
            for (LaunchItem item : launchItems) {
                launchItemMap.put(item.getOid(), item);
                builder.buildListItem(item);
            }
        }
        return builder;
    }

    private static class Builder extends NavigationItemsModel.Builder {

        void buildListItem(LaunchItem launchItem) {
            // Passing true appends the object to the builder's array first. The keys put
            // afterwards still appear in the built array, because the array holds this same
            // object. Unlike the other sections' items, these entries carry no res_id; they carry
            // image names and a launch_item flag instead.
            JSONObject navItem = createListItem(launchItem.getDisplayName(), launchItem.getUrl(), true);
            try {
                navItem.put("oid", launchItem.getOid());
                navItem.put("image_name", launchItem.getIconName());
                navItem.put("fallback_image", launchItem.getThemedIconName());
                navItem.put("launch_item", true);
            } catch (JSONException e) {
                CCLogger.error(getClass().getSimpleName() + ":getData encountered exception " + e.getMessage());
            }
        }
    }

}
