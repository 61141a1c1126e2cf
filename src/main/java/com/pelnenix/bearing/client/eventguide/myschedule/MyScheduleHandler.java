package com.pelnenix.bearing.client.eventguide.myschedule;

import android.os.AsyncTask;
import android.text.TextUtils;
import android.widget.Toast;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.analytics.AnalyticsEngine;
import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.SessionRegistrationState;
import com.pelnenix.bearing.client.global.service.CompassUriBuilder;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.model.GroupRestriction;
import com.pelnenix.bearing.client.model.Location;
import com.pelnenix.bearing.client.model.ScheduleItem;
import com.pelnenix.bearing.client.model.ScheduleItemInvitee;
import com.pelnenix.bearing.client.model.Session;
import com.pelnenix.bearing.client.model.SyncObject;
import com.pelnenix.bearing.client.util.EntityPolicyHelper;
import com.pelnenix.bearing.net.httpclient.HttpClientResultCallback;
import com.pelnenix.util.CCLogger;
import com.pelnenix.util.analytics.TrackedParameterContext;
import com.pelnenix.util.analytics.TrackedParameterValue;
import com.cvent.oss.android.util.ThreadUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class MyScheduleHandler
{
	/********************************* Constants **********************************/
	private static final String TAG = MyScheduleHandler.class.getSimpleName();

	/********************************* Helpers ************************************/

	public static int removeFromSchedule(final ScheduleItem scheduleItem)
	{
		// Treats the removal as user-initiated, so policy checks apply and the broadcast,
		// analytics and offline toast happen.
		return removeFromSchedule(scheduleItem, true);
	}

	public static int removeFromSchedule(final ScheduleItem scheduleItem, boolean userInitiated)
	{
		// A null item returns 4 without changing anything.
		if (scheduleItem == null)
		{
			return 4;
		}

		int actionErrorCode = 0;

		EntityPolicyHelper entityPolicyHelper = new EntityPolicyHelper();
		// The policy check runs only for items backed by "activities"; other items keep code 0.
		if ("activities".equals(scheduleItem.getEntityTableName()))
		{
			actionErrorCode = entityPolicyHelper.isRemovingFromScheduleAllowed(scheduleItem.getEntityRecordOid());
		}
		
		// A nonzero policy code stops only user-initiated removals; other removals go ahead
		// anyway.
		if (userInitiated && (actionErrorCode != 0))
		{
			return actionErrorCode;
		}
		
		try
		{
			// The item is marked deleted locally first; if that save throws, the error is logged
			// and removal continues.
			scheduleItem.saveWithStatus(ScheduleItem.Status.deleted);
		}
		catch (Exception e)
		{
			CCLogger.error(TAG, "removeFromSchedule",
					String.format("Error - Could not delete scheduled item. scheduleItem = %s. Error message = %s",
							scheduleItem, e.getLocalizedMessage()), e);
		}

		if (userInitiated)
		{
			// Items with an entity table name are handled as sessions, with a broadcast and
			// schedule analytics; those without are logged as appointments.
			if (!TextUtils.isEmpty(scheduleItem.getEntityTableName()))
			{
				SessionRegistrationState.sendAddRemoveBroadcast(false, scheduleItem.getEntityRecordOid());
				AnalyticsEngine.logEventScheduleItem(TrackedParameterContext.ACTION_CONTEXT_DETAIL, TrackedParameterValue.EVENT_SCHEDULE_ITEM_TYPE_ENTITY, TrackedParameterValue.EVENT_SCHEDULE_ITEM_ACTION_CANCELED, 0, scheduleItem);
			}
			else
			{
				AnalyticsEngine.logAppointment(scheduleItem, TrackedParameterContext.ACTION_CONTEXT_DETAIL);
			}
		}

		// deleteFromSchedule returns false when the server delete fails, and the toast then
		// appears only for user actions, posted to the main thread.
		if (!MyScheduleSyncHelper.getInstance().deleteFromSchedule(scheduleItem) && userInitiated)
		{
			Runnable showOfflineToast = new Runnable() {

    			@Override
    			public void run() 
    			{
    				Toast.makeText(ApplicationDelegate.getContext(), R.string.appointment_offline_cancellation_toast, Toast.LENGTH_SHORT).show();
    			}
    		};

    		ThreadUtil.runOnMainThread(showOfflineToast);
		}
		
		// Returns 0 even if the local save threw or the server delete failed.
		return 0;
	}
	
	public Session findSession (final String entityTableName, final String entityRecordOid)
	{
		Session session = null;

		// A session is returned only when both values are non-null and the table is "activities"
		// in any letter case.
		if (entityTableName != null && entityRecordOid != null)
		{
			if (entityTableName.equalsIgnoreCase("activities"))
			{
                session = SyncObject.findFirstByOid(Session.class, entityRecordOid);
			}
		}

		return session;
	}

	public static int addToSchedule (final Session session)
	{
		// Logs analytics by default.
		return addToSchedule(session, true);
	}
	
	public static int addToSchedule (final Session session, boolean sendAnalytics)
	{
		int actionErrorCode = 0;
		Event selectedEvent = Event.getSelectedEvent();		
		EntityPolicyHelper entityPolicyHelper = new EntityPolicyHelper();

		// Returns 4 when there is no selected event or it has session scheduling turned off, and 3
		// when policy forbids adding the session. The session must be non-null.
		if (selectedEvent == null || !selectedEvent.isSessionSchedulingEnabled())
		{
			actionErrorCode = 4;
		}
		else if (entityPolicyHelper.isAddingSessionAllowed(session.getOid()) != 0)
		{
			actionErrorCode = 3;
		}

		if (actionErrorCode != 0)
		{
			return actionErrorCode;
		}
		
		// The new item copies the session's oid, name, location name, coordinates and start and
		// end times, and is given the added status.
		ScheduleItem scheduleItem = new ScheduleItem();
		scheduleItem.setEntityRecordOid(session.getOid());
		scheduleItem.setEntityTableName("activities");
		scheduleItem.setName(session.getName());
		scheduleItem.setLocation(session.getLocationName());

		Location location = SyncObject.findFirstByOid(Location.class, session.getLocationOid());
		
		if (location != null)
		{
			if (location.getLongitude() != null)
			{
				// Coordinates are stored as strings, so a longitude of 12.5 becomes "12.5"; a
				// missing value is left unset.
				scheduleItem.setLongitude((Double.toString(location.getLongitude())));
			}
			if (location.getLatitude() != null)
			{
				scheduleItem.setLatitude((Double.toString(location.getLatitude())));
			}
		}
		
		scheduleItem.copyDateValueFromSyncObject(session, "start_datetime", "start_datetime");
		scheduleItem.copyDateValueFromSyncObject(session, "end_datetime", "end_datetime");
		scheduleItem.setStatus(ScheduleItem.Status.added);

		// This looks for an item with the same table and oid regardless of status, including one
		// already marked deleted.
		ScheduleItem existingScheduleItem = SyncObject.findFirstByCriteria(ScheduleItem.class,
				String.format("%s = ? and %s = ?",
						"entity_table_name",
						"entity_record_oid"),
				scheduleItem.getEntityTableName(), scheduleItem.getEntityRecordOid());

		if (existingScheduleItem != null)
		{
			// Reusing the existing id and oid makes the save apply to that record instead of
			// creating a second item for the same session.
			scheduleItem.setId(existingScheduleItem.getId());
			scheduleItem.setOid(existingScheduleItem.getOid());
		}

		// The item is saved locally before the create request is queued and the add is broadcast.
		scheduleItem.save();
		MyScheduleSyncHelper.getInstance().addToSchedule(scheduleItem);
		SessionRegistrationState.sendAddRemoveBroadcast(true, scheduleItem.getEntityRecordOid());
		
		if (sendAnalytics)
		{
			AnalyticsEngine.logEventScheduleItem(TrackedParameterContext.ACTION_CONTEXT_DETAIL, TrackedParameterValue.EVENT_SCHEDULE_ITEM_TYPE_ENTITY, TrackedParameterValue.EVENT_SCHEDULE_ITEM_ACTION_CREATED, 0, scheduleItem);
		}

		return 0;
	}

	public void addToSchedule (final ScheduleItem scheduleItem, HttpClientResultCallback callback)
	{
		// Unlike the static overload, this performs no event or policy checks and sends the result
		// to the given callback.
		scheduleItem.saveWithStatus(ScheduleItem.Status.added);
		MyScheduleSyncHelper.getInstance().addToSchedule(scheduleItem, callback);
	}

	public void addInvitee (final ScheduleItemInvitee invitee)
	{
		try
		{
			// The invitee is saved as PENDING before the create request; any exception is logged
			// and not rethrown.
			invitee.saveWithState(ScheduleItemInvitee.State.PENDING);
			MyScheduleSyncHelper.getInstance().addToInvitees(invitee);
		}
		catch (Exception e)
		{
			CCLogger.error(TAG, "addInvitee",
					"Error - Could not add invitee. invitee = " + invitee, e);
		}
	}

	public void addInvitees (final List<ScheduleItemInvitee> invitees)
	{
		// A null list is ignored, and each invitee is handled on its own, so one that fails does
		// not stop the rest.
		if (invitees != null)
		{
			for (ScheduleItemInvitee invitee : invitees)
			{
				addInvitee(invitee);
			}
		}
	}

	public void updateScheduleItem (final ScheduleItem scheduleItem)
	{
		try
		{
			// The local save comes first; if it throws, no update is sent and the error is only
			// logged.
			scheduleItem.saveWithStatus(ScheduleItem.Status.updated);
			MyScheduleSyncHelper.getInstance().updateScheduleItem(scheduleItem);
		}
		catch (Exception e)
		{
			CCLogger.error(TAG, "updateScheduleItem",
					String.format("Error - Could not update scheduled item. scheduleItem = %s. Error message = %s",
							scheduleItem, e.getLocalizedMessage()), e);
		}
	}

	boolean updateInvitee (final ScheduleItemInvitee invitee,
	                       ScheduleItemInvitee.State newState, TrackedParameterContext context)
	{
		// Only the sync result can turn success false; if saving or logging throws, no sync
		// happens and true is returned.
		boolean success = true;

		try
		{
			invitee.saveWithState(newState);
			AnalyticsEngine.logAppointment(invitee, context);
			success &= MyScheduleSyncHelper.getInstance().updateInvitee(invitee);
		}
		catch (Exception e)
		{
			CCLogger.error(TAG, "updateInvitee",
					String.format("Error - Could not update invitee. invitee = %s. Error message = %s",
							invitee, e.getLocalizedMessage()), e);
		}

		return success;
	}  

	public void updateInviteeAsync(final String entityTableName, final String entityRecordOid, final ScheduleItemInvitee.State newState, TrackedParameterContext context)
	{
		// The lookup and updates run on an AsyncTask background thread; the arguments are passed
		// to execute in the order table, oid, state and context.
		new AsyncTask<Object, Void, Void>() {

			@Override
			protected Void doInBackground(final Object... args) 
			{
				// The order of parameters should match the order in the call to the async task.
				final String tableName = (String)args[0];
				final String oid = (String)args[1];
				final TrackedParameterContext context = (TrackedParameterContext)args[3];

				// Only fetch the key columns of the matching records.
				final List<Map<String, Object>> dataList = ScheduleItem.queryInternalRecordsWithFields(tableName, oid , new String[] { "oid", "id" });

				if(dataList != null)
				{
					for(Map<String, Object> map : dataList)
					{
						ScheduleItem item = ScheduleItem.findByOid(map.get("oid").toString());

						if(item != null)
						{
							// The invitee from each item's getMe() gets the new state, and its
							// result is ignored here.
							updateInvitee(item.getMe(), newState, context);
						}
					}
				}

				return null;
			}

		}.execute(entityTableName, entityRecordOid, newState, context);
	}

	public List<ScheduleItem> getMySchedule(final String dateStr)
	{
		// ifnull makes a NULL status or registration status count as empty, so such items are
		// kept.
		StringBuilder selection = new StringBuilder();

		/* Filter deleted and pending items */
		selection.append(String.format(" ( ifnull(%s, '') != '%s' AND ifnull(%s, '') != '%s')",
		                               "status", ScheduleItem.Status.deleted,
		                               "registration_status", ScheduleItem.RegistrationStatus.pending_registration));

		// The date must be in the form YYYY-MM-DD to match strftime's output for the start time;
		// an empty date returns items for all days.
		if (!TextUtils.isEmpty(dateStr))
		{
			// Get items that start on the selected day.
			selection.append(" and (");
			selection.append(" strftime('%Y-%m-%d', ").append("start_datetime").append(")");
			selection.append(" = '").append(dateStr).append("' ");
			selection.append(") ");
		}
		
		// Items are sorted by start time, and items with the same start are sorted by end time.
		String orderBy = String.format("%s ASC, %s ASC", "start_datetime", "end_datetime");
		List<ScheduleItem> scheduleItems = ScheduleItem.findByCriteria(ScheduleItem.class, selection.toString(), orderBy);
		List<ScheduleItem> myScheduleItems = new ArrayList<ScheduleItem>();

		for (ScheduleItem scheduleItem : scheduleItems)
		{
			// Items the user may not view are dropped, and the kept items are refreshed from their
			// backing activity before being returned.
			if (GroupRestriction.isUserAllowedToViewEntity(scheduleItem.getEntityTableName(), scheduleItem.getEntityRecordOid()))
			{
				// When viewing the schedule, we want to display the latest data from backing entity.
                scheduleItem.updateWithBackingActivity();
                myScheduleItems.add(scheduleItem);
			}
		}

		return myScheduleItems;
	}

	public String getNxUrlForScheduleItem (ScheduleItem item)
	{
		String urlToScheduleItem = null;

		// Returns null when the item or its oid is missing; otherwise the link points at the
		// schedule item record itself.
		if (item != null && item.getOid() != null)
		{
			CompassUriBuilder uriBuilder = new CompassUriBuilder();
			uriBuilder.encodedPath("nx://detail");
			uriBuilder.appendQueryParameter("tableName", "schedule_items");
			uriBuilder.appendQueryParameter("oid", item.getOid());
			urlToScheduleItem = uriBuilder.toString();
		}

		return urlToScheduleItem;
	}

	public String getNxUrlForActivity(ScheduleItem item)
	{
		String activityDetailPageUrl = null;

		// Points at the backing activity through the entity oid rather than at the schedule item.
		if (item != null && item.getEntityRecordOid() != null)
		{
			CompassUriBuilder uriBuilder = new CompassUriBuilder();
			uriBuilder.encodedPath("nx://detail");
			uriBuilder.appendQueryParameter("tableName", "activities");
			uriBuilder.appendQueryParameter("oid", item.getEntityRecordOid());
			activityDetailPageUrl = uriBuilder.toString();
		}

		return activityDetailPageUrl;
	}

	/**
	 * Removes a ScheduleItem from My Schedule
	 */
	public static int removeFromSchedule(String tableName, String oid)
	{
		// "activities" is matched in any letter case and looked up by entity oid, "schedule_items"
		// must match exactly and is looked up by oid, and any other table returns 4.
		ScheduleItem scheduleItem = null;

		if ("activities".equalsIgnoreCase(tableName))
		{
			scheduleItem = MyScheduleHandler.findScheduleItemBySessionOid(oid);
		}
		else if ("schedule_items".equals(tableName))
		{
			scheduleItem = SyncObject.findFirstByOid(ScheduleItem.class, oid);
		}

		return (scheduleItem != null) ?
				MyScheduleHandler.removeFromSchedule(scheduleItem) :
				4;
	}

	/**
	 * Returns the corresponding {@link com.pelnenix.bearing.client.model.ScheduleItem} when passed the oid from an Activity
	 */
	public static ScheduleItem findScheduleItemBySessionOid(final String sessionOid) 
	{
		// Matches on the entity oid alone, with no filter on table name or status.
		return ScheduleItem.findFirstByCriteria(ScheduleItem.class, 
				String.format("%s = ?",
						"entity_record_oid"),
						sessionOid);
	}

	public AvailableAction getNextAvailableCheckinUserAction (final String entityTableName, final String entityRecordOid)
	{
		// NO_AVAILABLE_ACTION is returned when there is no selected event, check-in is turned off,
		// or no session can be found.
		AvailableAction nextAvailableCheckinAction = AvailableAction.NO_AVAILABLE_ACTION;

		Event selectedEvent = Event.getSelectedEvent();
		if (selectedEvent == null || !selectedEvent.isCheckinEnabled())
		{
			return nextAvailableCheckinAction;
		}

		Session session = null;
		// A non-deleted schedule item is looked up first and its backing entity used; if none
		// exists, only an "activities" table name is tried directly as a session.
		ScheduleItem scheduleItem = this.getScheduleItem(entityTableName, entityRecordOid);

		if (scheduleItem != null)
		{
			session = this.findSession(scheduleItem.getEntityTableName(), scheduleItem.getEntityRecordOid());
		}
		else if (entityTableName.equals("activities"))
		{
			session = this.findSession(entityTableName, entityRecordOid);
		}

		if (session == null)
		{
			return nextAvailableCheckinAction;
		}

		// The answer depends only on whether the user has already checked in to the session.
		if (!session.userHasCheckedIn())
		{
			nextAvailableCheckinAction = AvailableAction.CHECKIN; 
		}
		else
		{
			nextAvailableCheckinAction = AvailableAction.CHECKED_IN;
		}

		return nextAvailableCheckinAction;
	}
	
	private ScheduleItem getScheduleItem (final String entityTableName, final String entityRecordOid)
	{
		ScheduleItem scheduleItem = null;

		// Null inputs or table names other than the two handled here give null.
		if (entityTableName != null && entityRecordOid != null)
		{
			if (entityTableName.equals("schedule_items"))
			{
				scheduleItem = this.getScheduleItemByOid(entityRecordOid);
			}
			else if (entityTableName.equals("activities"))
			{
				scheduleItem = this.getScheduleItemFromSessionOid(entityRecordOid);
			}
		}

		return scheduleItem;
	}
	
	private ScheduleItem getScheduleItemFromSessionOid (final String sessionOid)
	{
		// The table name is written into the clause as a literal, while the session oid is bound
		// as a parameter; items marked deleted are excluded.
		String syncStatusWhere = String.format("%s = '%s'", "entity_table_name", "activities");
		syncStatusWhere += " and " + String.format("%s = ?", "entity_record_oid");
		syncStatusWhere += " and " + String.format("ifnull(%s, '') != '%s'", "status", ScheduleItem.Status.deleted);
		
		ScheduleItem scheduleItem = SyncObject.findFirstByCriteria(ScheduleItem.class, syncStatusWhere, sessionOid);
		
		return scheduleItem;
	}
	
	private ScheduleItem getScheduleItemByOid (final String oid)
	{
		// Same lookup by the item's own oid, also skipping items marked deleted.
		String syncStatusWhere = String.format("%s = ?", "oid");
		syncStatusWhere += " and " + String.format("ifnull(%s, '') != '%s'", "status", ScheduleItem.Status.deleted);
		
		ScheduleItem scheduleItem = SyncObject.findFirstByCriteria(ScheduleItem.class, syncStatusWhere, oid);
		
		return scheduleItem;
	}
}
