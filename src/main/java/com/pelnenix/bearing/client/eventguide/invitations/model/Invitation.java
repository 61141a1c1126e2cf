package com.pelnenix.bearing.client.eventguide.invitations.model;

import com.pelnenix.bearing.client.annotation.DBContext;
import com.pelnenix.bearing.client.model.DatabaseTable;
import com.pelnenix.bearing.client.model.SyncObject;

import java.util.LinkedHashMap;

/**
 * An invitation to an appointment in the selected event, waiting while its status is "pending".
 */
@DBContext(DBContext.DBContextType.EVENT)
@DatabaseTable(tableName = "invitations")
public class Invitation extends SyncObject {

    @Override
    public LinkedHashMap<String, Class<?>> propertyNamesAndTypes() {
        // The parent's properties come first and these follow in this order, since a LinkedHashMap
        // keeps insertion order.
        LinkedHashMap<String, Class<?>> names = super.propertyNamesAndTypes();
        names.put("schedule_item_oid", String.class);
        names.put("status", String.class);
        return names;
    }

    /**
     * The invitations the user has not answered.
     */
    public static int getBadgeCount() {
        // Counts only the rows whose status is exactly "pending"; any other status is not counted.
        return findByCriteria(Invitation.class, "status = ?", new String[]{"pending"}, null).size();
    }
}
