/*
 * Stores a reminder tied to a remindable row by table name and oid, with minutes_before as the
 * lead time. It looks up a session's reminder by that pair.
 */
package com.pelnenix.bearing.client.model;

import java.util.LinkedHashMap;

/**
 * A reminder the user set for a session.
 */
@DatabaseTable(tableName = "reminders")
public class Reminder extends SyncObject {

    @Override
    public LinkedHashMap<String, Class<?>> propertyNamesAndTypes() {
        LinkedHashMap<String, Class<?>> names = super.propertyNamesAndTypes();
        names.put("remindable_table", String.class);
        names.put("remindable_oid", String.class);
        names.put("minutes_before", Integer.class);
        return names;
    }

    public static boolean reminderExistsFor(Session session) {
        return reminderForRemindable(session) != null;
    }

    public Integer getMinutesBefore() {
        return getAsInteger("minutes_before");
    }

    public static Reminder reminderForRemindable(Session session) {
        // Sessions live in the "activities" table, so a session's reminder is found under that
        // remindable_table. reminderExistsFor treats a null result as no reminder.
        return findFirstByCriteria(Reminder.class, "remindable_table = ? AND remindable_oid = ?", "activities", session.getOid());
    }
}
