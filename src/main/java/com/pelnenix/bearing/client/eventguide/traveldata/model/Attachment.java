/*
 * An event-database row for a document attached for the user, declaring its columns on top of
 * those SyncObject already has.
 */
package com.pelnenix.bearing.client.eventguide.traveldata.model;

import com.pelnenix.bearing.client.annotation.DBContext;
import com.pelnenix.bearing.client.model.DatabaseTable;
import com.pelnenix.bearing.client.model.SyncObject;

import java.util.LinkedHashMap;

/**
 * A document the event attaches for the user, such as their travel data ("traveldata; v1").
 */
@DBContext(DBContext.DBContextType.EVENT)
@DatabaseTable(tableName = "attachments")
public class Attachment extends SyncObject {

    @Override
    public LinkedHashMap<String, Class<?>> propertyNamesAndTypes() {
        // Starts from the parent's ordered map so the shared columns come first and these four
        // follow in this order.
        LinkedHashMap<String, Class<?>> names = super.propertyNamesAndTypes();
        names.put("attachment_type", String.class);
        names.put("name", String.class);
        names.put("url", String.class);
        // A nullable Boolean; the default attachment query counts null as not hidden.
        names.put("hidden", Boolean.class);
        return names;
    }
}
