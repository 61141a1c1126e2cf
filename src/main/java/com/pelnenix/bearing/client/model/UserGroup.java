package com.pelnenix.bearing.client.model;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * A group of the selected event the user belongs to; some content is shown to groups only.
 */
@DatabaseTable(tableName = "user_groups")
public class UserGroup extends SyncObject {

    /**
     * Stores the user's groups in the selected event; true when they differ from those stored.
     */
    public static boolean updateUserGroupOids(List<String> groupOids) {
        // A null list counts as empty, so it removes every stored group. Duplicates collapse.
        Set<String> updated = groupOids != null ? new HashSet<>(groupOids) : new HashSet<String>();
        Set<String> stored = new HashSet<>();
        List<UserGroup> groups = findByCriteria(UserGroup.class, null);
        for (UserGroup group : groups) {
            stored.add(group.getOid());
        }
        // Compared as sets, so a new order or duplicates alone are no change.
        if (stored.equals(updated)) {
            return false;
        }
        // Changed groups are replaced whole: all rows removed, then one row per oid.
        for (UserGroup group : groups) {
            group.delete();
        }
        for (String oid : updated) {
            UserGroup group = new UserGroup();
            group.setOid(oid);
            group.save();
        }
        return true;
    }
}
