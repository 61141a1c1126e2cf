/*
 * Sends schedule item and invitee changes to the server through one shared CompassHubHandler, held
 * by a lazily created singleton. Each method builds a URL from a CompassUriBuilder URL type plus
 * path segments for oids, then calls doCreate, doUpdate or doDelete. Update, invitee and delete
 * requests are sent only when AuthenticationHelper reports the user is signed in; addToSchedule
 * sends without that check. deleteFromSchedule also deletes the local record.
 */
package com.pelnenix.bearing.client.eventguide.myschedule;

import com.pelnenix.bearing.client.account.AuthenticationHelper;
import com.pelnenix.bearing.client.global.service.CompassUriBuilder;
import com.pelnenix.bearing.client.model.ScheduleItem;
import com.pelnenix.bearing.client.model.ScheduleItemInvitee;
import com.pelnenix.bearing.net.httpclient.HttpClientResultCallback;
import com.pelnenix.bearing.net.queue.CompassHubHandler;

public class MyScheduleSyncHelper
{
	private static final String TAG = MyScheduleSyncHelper.class.getSimpleName();
	
	/**
	 * One handler serves every request, since all callers go through the single instance.
	 */
	private CompassHubHandler handler = new CompassHubHandler();
	
	private static MyScheduleSyncHelper _instance;
	
	/**
	 * Synchronized so that two threads calling this for the first time still end up with one
	 * instance.
	 */
	public static synchronized MyScheduleSyncHelper getInstance() 
	{
		if (_instance == null)
		{
			_instance = new MyScheduleSyncHelper();
		}
		
		return _instance;
	}

	public void updateScheduleItem (final ScheduleItem scheduleItem)
	{
		// With no signed-in user nothing is sent, and the locally saved change stays only on the
		// device.
		if (!AuthenticationHelper.isAuthenticated())
		{
			return;
		}

		CompassUriBuilder urlBuilder = new CompassUriBuilder(CompassUriBuilder.UrlType.V3_MY_SCHEDULE_UPDATE_ITEM_URL);
		// The item's oid becomes the last path segment of the update URL.
		urlBuilder.appendEncodedPath(scheduleItem.getOid());

		handler.doUpdate(urlBuilder.toString(), scheduleItem); 
	}

	public void addToSchedule (final ScheduleItem scheduleItem)
	{
		addToSchedule(scheduleItem, null);
	}

	public void addToSchedule (final ScheduleItem scheduleItem, HttpClientResultCallback callback)
	{
		// This overload has no authentication check and passes the callback on, which is null when
		// called through the one-argument version.
		CompassUriBuilder urlBuilder = new CompassUriBuilder(CompassUriBuilder.UrlType.V3_MY_SCHEDULE_ADD_ITEM_URL);
		handler.doCreate(urlBuilder.toString(), scheduleItem, callback); 
	}

	public boolean updateInvitee (final ScheduleItemInvitee invitee)
	{
		boolean success = true;

		// Returns true when not signed in, so a skipped request counts as success.
		if (!AuthenticationHelper.isAuthenticated())
		{
			return success;
		}
		
		CompassUriBuilder urlBuilder = new CompassUriBuilder(CompassUriBuilder.UrlType.V3_MY_SCHEDULE_ADD_INVITEE_URL);
		// The URL is the invitee base, then the schedule item oid, then "schedule_item_invitees",
		// then the invitee oid.
		urlBuilder.appendEncodedPath(invitee.getScheduleItemOID());
		urlBuilder.appendEncodedPath("schedule_item_invitees");
		urlBuilder.appendEncodedPath(invitee.getOid());

		success &= handler.doUpdate(urlBuilder.toString(), invitee);

		return success;
	}
	
	public void addToInvitees (final ScheduleItemInvitee invitee)
	{
		if (!AuthenticationHelper.isAuthenticated())
		{
			return;
		}
		
		CompassUriBuilder urlBuilder = new CompassUriBuilder(CompassUriBuilder.UrlType.V3_MY_SCHEDULE_ADD_INVITEE_URL);
		// Same path as the invitee update but without the invitee oid, for creating it.
		urlBuilder.appendEncodedPath(invitee.getScheduleItemOID());
		urlBuilder.appendEncodedPath("schedule_item_invitees");

		handler.doCreate(urlBuilder.toString(), invitee);
	}

	public boolean deleteFromSchedule (final ScheduleItem scheduleItem)
	{
		boolean success = true;

		// The result reflects doDelete only when a request is sent; otherwise it stays true.
		if (AuthenticationHelper.isAuthenticated())
		{
			final CompassUriBuilder urlBuilder = new CompassUriBuilder(CompassUriBuilder.UrlType.V3_MY_SCHEDULE_DELETE_ITEM_URL);
			urlBuilder.appendEncodedPath(scheduleItem.getOid());
			success &= handler.doDelete(urlBuilder.toString(), scheduleItem); 
		}

		// The local record is deleted whatever the server result, so the item is removed on the
		// device even when the request fails.
		scheduleItem.delete();

		return success;
	}	
}
