/*
 * Models one entry of a named custom list as a key/value property record, extending the inherited
 * property schema with five entries: list name, item name, sort index, platform and app URL. Typed
 * getters and setters read and write those keys, and propertyNames and propertyType both rebuild
 * the schema map on each call.
 */
package com.pelnenix.bearing.client.model;

import com.pelnenix.bearing.client.annotation.DBContext;

import java.util.LinkedHashMap;
import java.util.Set;

@DBContext(DBContext.DBContextType.EVENT)
@DatabaseTable(tableName = "custom_list_items")
public class CustomListItem extends Navigable {

    @Override
    public LinkedHashMap<String,Class<?>> propertyNamesAndTypes() {
        // The parent's map comes first, so the five keys added below follow the inherited ones in
        // insertion order.
        LinkedHashMap<String,Class<?>> propertyNamesAndTypes = super.propertyNamesAndTypes();
        propertyNamesAndTypes.put("list_name", String.class);
        propertyNamesAndTypes.put("list_item_name", String.class);
        propertyNamesAndTypes.put("sort_index", Integer.class);
        propertyNamesAndTypes.put("platform", String.class);
        propertyNamesAndTypes.put("app_url", String.class);
        return propertyNamesAndTypes;
    }

    @Override
    public Set<String> propertyNames() {
        // The whole map is rebuilt on every call just to read its keys.
        return propertyNamesAndTypes().keySet();
    }

    @Override
    public Class<?> propertyType(String propertyName) {
        // Returns null for any name not in the schema, as map lookup does.
        return propertyNamesAndTypes().get(propertyName);
    }

    //Convenience methods
    public String getListName() {
        return getAsString("list_name");
    }

    public void setListName(String listName) {
        // Setters write raw string keys, which must match those registered in
        // propertyNamesAndTypes.
        put("list_name", listName);
    }

    public String getListItemName() {
        return getAsString("list_item_name");
    }

    public void setListItemName(String name) {
        put("list_item_name", name);
    }

    public Integer getSortIndex() {
        return getAsInteger("sort_index");
    }

    public void setSortIndex(Integer sortIndex) {
        put("sort_index", sortIndex);
    }

    public String getPlatform() {
        return getAsString("platform");
    }

    public void setPlatform(String platform) {
        put("platform", platform);
    }

    public String getAppUrl() {
        return getAsString("app_url");
    }

    public void setAppUrl(String appUrl) {
        put("app_url", appUrl);
    }

    //Overrides
    @Override
    public String toString() {
        // Shows only the item name, not the list it belongs to.
        return getListItemName();
    }

}
