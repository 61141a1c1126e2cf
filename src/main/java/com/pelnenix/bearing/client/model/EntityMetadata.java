/*
 * EntityMetadata is a fixed table of rows, each a table name, the type name the servers use and
 * the model class. Two maps, keyed by table name and by type name, are built from it lazily on the
 * first lookup and share the row arrays; invalidateCache drops both so the next lookup rebuilds
 * them. modelClasses walks the rows directly and collapses classes used by several tables.
 */
package com.pelnenix.bearing.client.model;

import com.pelnenix.bearing.client.eventguide.invitations.model.Invitation;
import com.pelnenix.bearing.client.eventguide.traveldata.model.Attachment;
import com.pelnenix.bearing.client.model.sync.DeletedItem;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * The entities the app stores: each one's table, the type name the servers give it, and its model
 * class. The lookups are built on first use; invalidateCache() drops them.
 */
public class EntityMetadata {

    /**
     * Each row is {table name, server type name, model class}, read by index 0, 1 and 2 below;
     * several tables may share a class, as notes, photos and shares share CompassItem, and
     * activities uses Session.
     */
    private static final Object[][] ENTITIES = {
            {"events", "Event", Event.class},
            {"app_settings", "AppSetting", AppSetting.class},
            {"user_profiles", "UserProfile", UserProfile.class},
            {"event_settings", "EventSetting", EventSetting.class},
            {"user_groups", "UserGroup", UserGroup.class},
            {"launch_items", "LaunchItem", LaunchItem.class},
            {"locations", "Location", Location.class},
            {"maps", "Map", Map.class},
            {"organizations", "Organization", Organization.class},
            {"custom_list_items", "CustomListItem", CustomListItem.class},
            {"deleted_items", "DeletedItem", DeletedItem.class},
            {"activities", "Activity", Session.class},
            {"reminders", "Reminder", Reminder.class},
            {"schedule_items", "ScheduleItem", ScheduleItem.class},
            {"compass_items", "CompassItem", CompassItem.class},
            {"notes", "Note", CompassItem.class},
            {"photos", "Photo", CompassItem.class},
            {"shares", "Share", CompassItem.class},
            {"attendees", "Attendee", Attendee.class},
            {"contacts", "Contact", Contact.class},
            {"surveys", "Survey", Survey.class},
            {"survey_respondent_access_tokens", "SurveyRespondentAccessToken", SurveyRespondentAccessToken.class},
            {"invitations", "Invitation", Invitation.class},
            {"schedule_item_invitees", "ScheduleItemInvitee", ScheduleItemInvitee.class},
            {"pages", "Page", Page.class},
            {"assets", "Asset", Asset.class},
            {"tags", "Tag", Tag.class},
            {"tracks", "Track", Track.class},
            {"presenters", "Presenter", Presenter.class},
            {"bookmarks", "Bookmark", Bookmark.class},
            {"ratings", "Rating", Rating.class},
            {"group_restrictions", "GroupRestriction", GroupRestriction.class},
            {"attachments", "Attachment", Attachment.class},
            {"notifications", "Notification", Notification.class},
    };

    private static HashMap<String, Object[]> byTable;
    private static HashMap<String, Object[]> byType;

    private static synchronized void build() {
        // Both maps are filled together, so checking one is enough; if two rows shared a key, the
        // later row would win.
        if (byTable == null) {
            byTable = new HashMap<>();
            byType = new HashMap<>();
            for (Object[] entity : ENTITIES) {
                byTable.put((String) entity[0], entity);
                byType.put((String) entity[1], entity);
            }
        }
    }

    public static synchronized void invalidateCache() {
        // Runs under the same class lock as build, so a rebuild in progress finishes before the
        // maps are cleared.
        byTable = null;
        byType = null;
    }

    /**
     * Every model class with a table of its own.
     */
    @SuppressWarnings("unchecked")
    public static List<Class<? extends SyncObject>> modelClasses() {
        // The LinkedHashSet keeps each class at its first position and drops repeats, so
        // CompassItem appears once, where compass_items stands.
        Set<Class<? extends SyncObject>> classes = new LinkedHashSet<>();
        for (Object[] entity : ENTITIES) {
            classes.add((Class<? extends SyncObject>) entity[2]);
        }
        return new ArrayList<>(classes);
    }

    public static String tableNameForClass(Class<?> modelClass) {
        // Answered by SyncObject from the class, not by the rows above.
        return SyncObject.tableName(modelClass);
    }

    /**
     * The table of a server entity type, e.g. "Activity" gives "activities"; null if unknown.
     */
    public static String tableNameForClassName(String entityType) {
        build();
        Object[] entity = byType.get(entityType);
        return entity != null ? (String) entity[0] : null;
    }

    /**
     * The server entity type of a table, e.g. "activities" gives "Activity"; null if unknown.
     */
    public static String modelClassNameForTableName(String tableName) {
        build();
        Object[] entity = byTable.get(tableName);
        return entity != null ? (String) entity[1] : null;
    }

    public static Class<?> modelClassForTable(String tableName) {
        build();
        Object[] entity = byTable.get(tableName);
        // Several tables give the same class, e.g. "notes" and "photos" both give
        // CompassItem.class, so this mapping cannot be reversed to one table per class.
        return entity != null ? (Class<?>) entity[2] : null;
    }
}
