package com.pelnenix.bearing.client.model;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * Limits an entity of the event to the user groups named in user_group_oids (a JSON array).
 */
@DatabaseTable(tableName = "group_restrictions")
public class GroupRestriction extends SyncObject {

    /**
     * Adds this table's columns after the parent's, in the order they are put.
     */
    @Override
    public LinkedHashMap<String, Class<?>> propertyNamesAndTypes() {
        LinkedHashMap<String, Class<?>> names = super.propertyNamesAndTypes();
        names.put("entity_table_name", String.class);
        names.put("entity_record_oid", String.class);
        names.put("user_group_oids", String.class);
        return names;
    }

    /**
     * An unrestricted entity is for everyone; a restricted one for the members of its groups.
     */
    public static boolean isUserAllowedToViewEntity(String tableName, String oid) {
        // Only the first matching row counts, even if more restrict the same entity.
        GroupRestriction restriction = findFirstByCriteria(GroupRestriction.class, "entity_table_name = ? AND entity_record_oid = ?", tableName, oid);
        // No row, or a row with no group list, means the entity is open to all.
        if (restriction == null || restriction.getAsString("user_group_oids") == null) {
            return true;
        }
        List<String> groups = User.getInstance().getUserGroupOids();
        // A user with no group list has no groups, so they are shut out of any restricted entity.
        for (String group : groups != null ? groups : new ArrayList<String>()) {
            // The quotes match whole JSON strings, so group "g1" doesn't match "g12".
            if (restriction.getAsString("user_group_oids").contains("\"" + group + "\"")) {
                return true;
            }
        }
        return false;
    }
}
