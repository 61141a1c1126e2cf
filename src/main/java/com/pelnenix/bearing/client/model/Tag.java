/*
 * Holds an event's tags as rows of the event database. getRelatedTagsForEntity finds the entity by
 * table name and oid and parses the JSON array of oids in its tag_oids column. It then loads those
 * tags with one IN query in the caller's order.
 */
package com.pelnenix.bearing.client.model;

import org.json.JSONArray;
import org.json.JSONException;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * A topic of the event. An entity names its tags in its tag_oids column (a JSON array).
 */
@DatabaseTable(tableName = "tags")
public class Tag extends SyncObject {

    @Override
    public LinkedHashMap<String, Class<?>> propertyNamesAndTypes() {
        LinkedHashMap<String, Class<?>> names = super.propertyNamesAndTypes();
        names.put("name", String.class);
        return names;
    }

    public String getName() {
        return getAsString("name");
    }

    public static List<Tag> getRelatedTagsForEntity(String tableName, String oid, String orderBy) {
        // A null oid makes findFirstByOid return null without a query, which leads to the empty
        // list below.
        SyncObject entity = findFirstByOid(EntityMetadata.modelClassForTable(tableName), oid);
        List<String> tagOids = new ArrayList<>();
        try {
            // A missing entity or a null tag_oids column gives an empty array and so an empty
            // list.
            JSONArray array = entity != null && entity.getAsString("tag_oids") != null ? new JSONArray(entity.getAsString("tag_oids")) : new JSONArray();
            for (int i = 0; i < array.length(); i++) {
                tagOids.add(array.getString(i));
            }
        } catch (JSONException e) {
            // Malformed JSON, or an element that cannot be read as a string, also yields an empty
            // list rather than an error.
            return new ArrayList<>();
        }
        if (tagOids.isEmpty()) {
            // Returning here avoids running "oid IN ()", which SQLite rejects.
            return new ArrayList<>();
        }
        // For three oids this builds "oid IN (?, ?, ?)"; results follow orderBy, not the array's
        // order.
        StringBuilder in = new StringBuilder("oid IN (?");
        for (int i = 1; i < tagOids.size(); i++) {
            in.append(", ?");
        }
        return findByCriteria(Tag.class, in.append(')').toString(), tagOids.toArray(new String[0]), orderBy);
    }
}
