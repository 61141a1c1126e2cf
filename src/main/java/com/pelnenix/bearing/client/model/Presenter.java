/*
 * Declares a speaker row and finds the speakers of a session by matching its oid inside the
 * activity_oids JSON text.
 */
package com.pelnenix.bearing.client.model;

import com.pelnenix.bearing.client.util.FullName;

import java.util.LinkedHashMap;
import java.util.List;

/**
 * A speaker; the sessions they present are named in activity_oids (a JSON array).
 */
@DatabaseTable(tableName = "presenters")
public class Presenter extends SyncObject {

    @Override
    public LinkedHashMap<String, Class<?>> propertyNamesAndTypes() {
        LinkedHashMap<String, Class<?>> names = super.propertyNamesAndTypes();
        names.put("first_name", String.class);
        names.put("last_name", String.class);
        names.put("title", String.class);
        names.put("company", String.class);
        names.put("photo_url", String.class);
        names.put("activity_oids", String.class);
        return names;
    }

    public String getName() {
        // The name is built from the first and last name with no suffix, as FullName's toString
        // formats it.
        return new FullName(getAsString("first_name"), getAsString("last_name"), null).toString();
    }

    public String getTitle() {
        return getAsString("title");
    }

    public String getCompany() {
        return getAsString("company");
    }

    public static List<Presenter> getPresentersForActivityWithRelatedItems(String activityOid) {
        // The oid is wrapped in quotes inside the LIKE pattern, so for oid a1 the pattern is
        // %"a1"%. It matches "a1" as a whole JSON string element but not "a12". Results sort by
        // last name, then first name.
        return findByCriteria(Presenter.class, "activity_oids LIKE ?", new String[]{"%\"" + activityOid + "\"%"}, "last_name ASC, first_name ASC");
    }
}
