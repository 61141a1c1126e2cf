/*
 * Describes a guide page row with its name, description and tag_oids. It finds the page's pictures
 * and documents through Asset, keyed by the "pages" table name and this page's oid.
 */
package com.pelnenix.bearing.client.model;

import java.util.LinkedHashMap;
import java.util.List;

/**
 * A page of the event's guide: text with pictures, documents and tags.
 */
@DatabaseTable(tableName = "pages")
public class Page extends SyncObject {

    @Override
    public LinkedHashMap<String, Class<?>> propertyNamesAndTypes() {
        LinkedHashMap<String, Class<?>> names = super.propertyNamesAndTypes();
        names.put("name", String.class);
        names.put("description", String.class);
        names.put("tag_oids", String.class);
        return names;
    }

    public String getName() {
        return getAsString("name");
    }

    public String getDescription() {
        return getAsString("description");
    }

    public Asset imageMainAsset() {
        // The main picture is the first IMAGE_MAIN asset; an empty list gives null rather than an
        // exception.
        List<Asset> images = Asset.assetsOf("pages", getOid(), "IMAGE_MAIN");
        return images.isEmpty() ? null : images.get(0);
    }

    public List<Asset> imageDetailAssets() {
        return Asset.assetsOf("pages", getOid(), "IMAGE_DETAIL");
    }

    public List<Asset> documentAssets() {
        return Asset.documentsOf("pages", getOid());
    }
}
