/*
 * Records that the server deleted some entity, stored in deleted_items as the entity's table name
 * and oid. On deserialization the JSON keys entity_type and entity_oid land in those two columns,
 * and appendExtraDeserializedValues then turns the received class name into a table name.
 * deleteLocalItem later resolves that table to a model class, finds the row by oid and deletes it,
 * also removing an activity's reminder and schedule entry.
 */
package com.pelnenix.bearing.client.model.sync;

import com.pelnenix.bearing.client.eventguide.reminders.ReminderReceiver;
import com.pelnenix.bearing.client.eventguide.sync.usersync.AggregateMappable;
import com.pelnenix.bearing.client.model.CompassItem;
import com.pelnenix.bearing.client.model.DatabaseTable;
import com.pelnenix.bearing.client.model.EntityMetadata;
import com.pelnenix.bearing.client.model.Reminder;
import com.pelnenix.bearing.client.model.ScheduleItem;
import com.pelnenix.bearing.client.model.Session;
import com.pelnenix.bearing.client.model.SyncObject;
import com.pelnenix.net.objectiveresource.ClassUtility;

import java.util.LinkedHashMap;
import java.util.Set;

import org.json.JSONObject;

@DatabaseTable(tableName = "deleted_items")
public class DeletedItem extends SyncObject implements AggregateMappable {
	/**
	 * Each pair maps a JSON key to the column that receives its value.
	 */
	private static String[][] jsonToColumnMap = {
		{"entity_type", "entity_table_name"},
		{"entity_oid", "entity_record_oid"}
	};

	@Override
	public LinkedHashMap<String, Class<?>> propertyNamesAndTypes() {
		// Adds the two columns to the inherited properties so they are stored with the common sync
		// fields.
		LinkedHashMap<String, Class<?>> nameMap = super.propertyNamesAndTypes();
		nameMap.put("entity_table_name", String.class);
		nameMap.put("entity_record_oid", String.class);
		return nameMap;
	}

	@Override
	public Set<String> propertyNames() {
		return propertyNamesAndTypes().keySet();
	}

	@Override
	public Class<?> propertyType(String propertyName) {
		return propertyNamesAndTypes().get(propertyName);
	}

	public String getEntityTableName() {
		return getAsString("entity_table_name");
	}

	public void setEntityTableName(String table) {
		put("entity_table_name", table);
	}

	public String getEntityRecordOid() {
		return getAsString("entity_record_oid");
	}

	public void setEntityRecordOid(String oid) {
		put("entity_record_oid", oid);
	}

	public void deleteLocalItem() {
		String tableName = getEntityTableName();
		// All compass entity types live in one table, so the lookup is redirected to
		// compass_items.
		if (CompassItem.isCompassEntityType(tableName)) {
			tableName = "compass_items";
		}

		// When no model class matches the table name, nothing is deleted.
		Class<?> modelClass = ClassUtility.classWithRelativeString(ClassUtility.modelClassNameForTableName(tableName));

		if(modelClass != null) {
			String oid = getEntityRecordOid();
			SyncObject item = SyncObject.findFirstByOid(modelClass, oid);
			if (item != null) {
				item.delete();

				// The cast relies on the activities table resolving to Session; the check uses the
				// table name after the compass redirect.
				if (tableName.equals("activities")) {
					cleanupDependentItemsActivity((Session)item);
				}
			}
		}
	}

	/**
	 * Deletes the reminder and cancels its alarm by session oid, then the schedule entry; each
	 * step is skipped when that record is absent.
	 */
	protected void cleanupDependentItemsActivity(Session session) {
		// Delete the activity's reminder, as the activity is being deleted from the device
		Reminder reminder = Reminder.reminderForRemindable(session);
		if(reminder != null) {
			reminder.delete();
			ReminderReceiver.cancel(session.getOid());
		}

		// If this activity is in the schedule, we should also delete it from the Schedule
		ScheduleItem scheduleItem = ScheduleItem.scheduleItemForActivity(session);
		if (scheduleItem != null) {
			scheduleItem.delete();
		}
	}

	@Override
	public String toString() {
		return "DeletedItem: " + getEntityTableName() + " -- " + getEntityRecordOid();
	}

	@Override
	public String[][] getMappingFrom(String jsonContainer) {
		return DeletedItem.jsonToColumnMap;
	}

	@Override
	public void appendExtraDeserializedValues(JSONObject jsonObject, String jsonContainer) {
		// Map the received entity type (a class name) to its table name
		String tableName = EntityMetadata.tableNameForClassName(getEntityTableName());
		// With no known mapping the raw class name stays in place, and deleteLocalItem resolves it
		// as a table name as given.
		if (tableName != null) {
			setEntityTableName(tableName);
		}
	}
}
