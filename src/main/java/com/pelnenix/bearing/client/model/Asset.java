/*
 * Asset rows record a file attached to some entity: its URLs, local paths, caption and ordering,
 * plus the table name and oid of the entity it belongs to. The static queries pick an entity's
 * assets by that pair and split them by asset_type into images, chosen by a LIKE pattern, and
 * everything else, both ordered by sort_index. The getters and setters read and write the row's
 * values by column name.
 */
package com.pelnenix.bearing.client.model;

import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * A picture or document of an entity of the event (asset_type IMAGE_MAIN, IMAGE_DETAIL,
 * IMAGE_USER, DOCUMENT...).
 */
@DatabaseTable(tableName = "assets")
public class Asset extends SyncObject {

    @Override
    public LinkedHashMap<String, Class<?>> propertyNamesAndTypes() {
        // Starts from the superclass's columns and appends this table's, keeping the insertion
        // order of the LinkedHashMap.
        LinkedHashMap<String, Class<?>> names = super.propertyNamesAndTypes();
        names.put("asset_type", String.class);
        names.put("name", String.class);
        names.put("asset_url", String.class);
        names.put("asset_path", String.class);
        names.put("thumbnail_url", String.class);
        names.put("thumbnail_path", String.class);
        names.put("caption", String.class);
        names.put("entity_table_name", String.class);
        names.put("entity_record_oid", String.class);
        names.put("sort_index", Integer.class);
        return names;
    }

    /**
     * An entity's assets whose type matches the LIKE pattern, in their order.
     */
    static List<Asset> assetsOf(String tableName, String oid, String typePattern) {
        // With "IMAGE%" this returns IMAGE_MAIN, IMAGE_DETAIL and IMAGE_USER assets; in a LIKE
        // pattern "_" also matches any single character.
        return findByCriteria(Asset.class, "entity_table_name = ? AND entity_record_oid = ? AND asset_type LIKE ?",
                new String[]{tableName, oid, typePattern}, "sort_index ASC");
    }

    static List<Asset> documentsOf(String tableName, String oid) {
        // The complement of assetsOf with "IMAGE%": any type not starting with IMAGE, such as
        // DOCUMENT.
        return findByCriteria(Asset.class, "entity_table_name = ? AND entity_record_oid = ? AND asset_type NOT LIKE 'IMAGE%'",
                new String[]{tableName, oid}, "sort_index ASC");
    }

    public String getName() {
        return getAsString("name");
    }

    public String getAssetUrl() {
        return getAsString("asset_url");
    }

    public String getAssetType() {
        return getAsString("asset_type");
    }

    public String getThumbnailUrl() {
        return getAsString("thumbnail_url");
    }

    public String getCaption() {
        return getAsString("caption");
    }

    public void setAssetType(String assetType) {
        put("asset_type", assetType);
    }

    public void setAssetUrl(String assetUrl) {
        put("asset_url", assetUrl);
    }

    public void setAssetPath(String assetPath) {
        put("asset_path", assetPath);
    }

    public void setThumbnailUrl(String thumbnailUrl) {
        put("thumbnail_url", thumbnailUrl);
    }

    public void setThumbnailPath(String thumbnailPath) {
        put("thumbnail_path", thumbnailPath);
    }

    public void setCaption(String caption) {
        put("caption", caption);
    }

    public void setEntityRecordOid(String oid) {
        put("entity_record_oid", oid);
    }

    public void setEntityTableName(String tableName) {
        put("entity_table_name", tableName);
    }

    public void setCreatedAt(Date date) {
        // Dates are stored as the string DateUtility formats for REST URLs; a null date clears the
        // column.
        put("created_at", date != null ? com.pelnenix.util.date.DateUtility.formatDatetimeForRESTURL(date) : null);
    }

    public void setUpdatedAt(Date date) {
        put("updated_at", date != null ? com.pelnenix.util.date.DateUtility.formatDatetimeForRESTURL(date) : null);
    }
}
