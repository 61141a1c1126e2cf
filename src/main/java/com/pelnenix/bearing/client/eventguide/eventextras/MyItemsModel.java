/*
 * Builds the "my items" navigation section, made up of fixed links and feature-gated links, and
 * keeps their badge counts current. The constructor wires change sources to refreshes. Contact
 * changes recompute the contacts badge, and invitation or invitee changes recompute the schedule
 * badge. The unread-messages broadcast recomputes the inbox badge, and attachment changes reload
 * the whole list, because the travel entry depends on attachments. With a null event no observers
 * or receivers are registered. The expanded state is stored per event under "isMyItemsExpanded".
 */
package com.pelnenix.bearing.client.eventguide.eventextras;

import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.net.Uri;
import android.support.v4.content.LocalBroadcastManager;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.ApplicationSettings;
import com.pelnenix.bearing.client.eventguide.contacts.viewmodel.ContactsModel;
import com.pelnenix.bearing.client.eventguide.invitations.model.Invitation;
import com.pelnenix.bearing.client.eventguide.messaging.PendingNotificationsCount;
import com.pelnenix.bearing.client.eventguide.traveldata.model.contentprovider.AttachmentsContentProvider;
import com.pelnenix.bearing.client.global.helper.PreferencesHelper;
import com.pelnenix.bearing.client.global.service.CompassUriBuilder;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.model.LaunchItem;
import com.pelnenix.bearing.client.model.OpenedEvent;
import com.pelnenix.bearing.client.model.User;
import com.pelnenix.bearing.client.util.db.EventContentProvider;

class MyItemsModel extends BadgeableNavigationItemsModel {

    private static final String TAG = "MyItemsModel";

    //Header
    private final String eventExtrasSection;

    MyItemsModel(Resources resources, Event event, UriChangeObserver observer, LocalBroadcastManager broadcastManager) {
        super(resources, event, observer, broadcastManager);
        eventExtrasSection = resources.getString(R.string.side_nav_my_items_title);

        // The URIs below are built from the event, so with no event the constructor registers
        // nothing and badges only change through updateAllBadges.
        if (event == null) {
            return;
        }

        addUriObserver(EventContentProvider.buildEntityUri(event, "contacts").build(), new UriChangeObserver.ChangeObserver() {
            @Override
            public void onChange(Uri uri) {
                updateContactsBadgeView();
            }
        });

        // One observer is shared by two URIs, because both invitation lists and schedule-item
        // invitees feed the same schedule badge count.
        UriChangeObserver.ChangeObserver invitationChangeObserver = new UriChangeObserver.ChangeObserver() {
            @Override
            public void onChange(Uri uri) {
                updateInvitationsBadgeView();
            }
        };

        addUriObserver(EventContentProvider.buildListUri(event, "invitations").build(), invitationChangeObserver);
        addUriObserver(EventContentProvider.buildEntityUri(event, "schedule-item-invitees").build(), invitationChangeObserver);

        addBroadcastReceiver(broadcastManager, "com.pelnenix.unreadMessages", new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                updateMessagesBadgeView();
            }
        });

        // This triggers a full reload rather than a badge update. Whether the My Travel entry
        // exists depends on the attachment query in showMyTravel.
        addUriObserver(AttachmentsContentProvider.getUri(event.getOid()).build(), new UriChangeObserver.ChangeObserver() {
            @Override
            public void onChange(Uri uri) {
            asyncLoadWithMore();
            }
        });
    }

    @Override
    public void onCollapsed() {
        super.onCollapsed();

        if (getEvent() != null)
            PreferencesHelper.setBooleanPreferenceForEvent(getEvent().getOid(), "isMyItemsExpanded", false);
    }

    @Override
    public void onExpanded() {
        super.onExpanded();

        if (getEvent() != null)
            PreferencesHelper.setBooleanPreferenceForEvent(getEvent().getOid(), "isMyItemsExpanded", true);
    }

    @Override
    public boolean getExpandedState() {
        return getEvent() != null ? PreferencesHelper.getBooleanPreferenceForEvent(getEvent().getOid(), "isMyItemsExpanded") : true;
    }

    @Override
    public String getSectionTitle() {
        return eventExtrasSection;
    }

    /**
     * Entries are appended in this order, and gated entries are simply left out. For example, with
     * messaging enabled, no lead scanning, no travel attachments and the activity feed shown, the
     * list is Activity Feed, My Schedule, My Messages, My Contacts, My Notes.
     */
    @Override
    protected Builder loadWithMore() {
        Builder builder = new Builder();

        if (showLeadScanning()){
            // My Leads
        	CompassUriBuilder uriBuilder = new CompassUriBuilder();
            uriBuilder.encodedPath("nx://leadsList");
            builder.buildListItem(getLeadScanningTitle(), R.drawable.leadretrieval,  uriBuilder.toString());
        }

        if (showActivityFeedItem()) {
            // Activity Feed
            CompassUriBuilder uriBuilder = new CompassUriBuilder();
            uriBuilder.encodedPath("nx://eventCompass");
            builder.buildListItem(getActivityFeedTitle(), R.drawable.activityfeed, uriBuilder.toString());
        }

        // My Schedule
        CompassUriBuilder uriBuilder = new CompassUriBuilder();
        uriBuilder.encodedPath("nx://mySchedule");
        builder.buildListItem(getMyScheduleTitle(), R.drawable.myschedule, uriBuilder.toString());

        if (showMessaging()) {
            // My Messages
            uriBuilder = new CompassUriBuilder();
            uriBuilder.encodedPath("nx://inbox");
            builder.buildListItem(getMyMessagesTitle(), R.drawable.mymessages, uriBuilder.toString());
        }

        // My Contacts
        uriBuilder = createContactsUriBuilder();
        builder.buildListItem(getMyContactsTitle(), R.drawable.mycontacts, uriBuilder.toString());

        // My Notes
        uriBuilder = new CompassUriBuilder();
		uriBuilder.encodedPath("nx://notes");
        // The notes link carries its localized list title as the listName query parameter.
        uriBuilder.appendQueryParameter("listName", getResources().getString(R.string.side_nav_my_items_my_notes));
		builder.buildListItem(getMyNotesTitle(), R.drawable.mynotes, uriBuilder.toString());

        if (showMyTravel()) {
            // My Travel
            uriBuilder = new CompassUriBuilder();
            uriBuilder.encodedPath("nx://travelData");
            builder.buildListItem(getMyTravelTitle(), R.drawable.my_travel_icon, uriBuilder.toString());
            }

        return builder;
    }

    private boolean showMessaging() {
        return getEvent() != null && getEvent().featureEnabled(Event.Feature.MESSAGING);
    }

    /**
     * Hidden when the event guide already holds the activity feed, or when it is the opened
     * event's default home. It does not check getEvent, so it can be shown even with no event.
     */
    private boolean showActivityFeedItem() {
        OpenedEvent openedEvent = new OpenedEvent();

        return !LaunchItem.isActivityFeedInEventGuide() &&
               !"activity_feed".equals(openedEvent.getDefaultHome());
    }

    /**
     * All three must hold: an event exists, lead scanning is enabled for it, and the current user
     * is a lead gatherer for the selected event.
     */
    private boolean showLeadScanning() {
        return getEvent() != null && getEvent().featureEnabled(Event.Feature.LEAD_SCANNING) && User.getInstance().isLeadGathererForSelectedEvent();
    }

    /**
     * Shown only when the travel_data setting is on, an event exists, and the attachment query for
     * this event returns at least one row. The cursor is closed in finally, so it is released even
     * if getCount throws. The query runs during loadWithMore, which the base class runs on a
     * background thread.
     */
    private boolean showMyTravel() {
        boolean showMyTravel = false;
        if (ApplicationSettings.isFeatureEnabled("travel_data") && getEvent() != null) {
            Cursor cursor = null;
            int numberOfItems = 0;
            try {
                ContentResolver cr = ApplicationDelegate.getContext().getContentResolver();
                cursor = AttachmentsContentProvider.defaultQuery(cr, getEvent().getOid(), "traveldata; v1", false);
                if (cursor != null) {
                    numberOfItems = cursor.getCount();
                }
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
            if (numberOfItems > 0) {
                showMyTravel = true;
            }
        }
        return showMyTravel;
    }

	/**
	 * The contacts link names its list and selects the accepted-contacts list through query
	 * parameters.
	 */
	private CompassUriBuilder createContactsUriBuilder() {
		CompassUriBuilder uriBuilder = new CompassUriBuilder();
		uriBuilder.encodedPath("nx://contacts");
		uriBuilder.appendQueryParameter("listName", getResources().getString(R.string.side_nav_my_items_my_contacts));
		uriBuilder.appendQueryParameter("contactsList", "acceptedContacts");
		return uriBuilder;
	}

    /**
     * Adds the three section-specific badges on top of whatever the base class updates. Each one
     * starts its own task.
     */
    @Override
    protected void updateAllBadges() {
        super.updateAllBadges();
        updateContactsBadgeView();
        updateInvitationsBadgeView();
        updateMessagesBadgeView();
    }

    private void updateContactsBadgeView() {
        BadgeUpdateTask task = new BadgeUpdateTask("nx://contacts") {
            @Override
            protected Integer doInBackground(Void ... params) {
                // With no event the contacts badge is 0, without building a ContactsModel.
                if (getEvent() == null) {
                    return 0;
                } else {
                    ContactsModel contactsModel = new ContactsModel();
                    return contactsModel.getPendingContactsCount();
                }
            }
        };
        task.execute();
    }

    private void updateMessagesBadgeView() {
        BadgeUpdateTask task = new BadgeUpdateTask("nx://inbox") {
            @Override
            protected Integer doInBackground(Void ... params) {
                // The aggregate pending count is cast to int for the badge.
                return (int) PendingNotificationsCount.getInstance().aggregate();
            }
        };
        task.execute();
    }

    private void updateInvitationsBadgeView() {
        // The invitation badge is skipped entirely unless attendee appointments are enabled. This
        // uses the static Event check, not this model's event.
        if (!Event.isFeatureEnabled(Event.Feature.ATTENDEE_APPOINTMENTS)) {
            return;
        }

        BadgeUpdateTask task = new BadgeUpdateTask("nx://mySchedule") {
            @Override
            protected Integer doInBackground(final Void... params) {
                return Invitation.getBadgeCount();
            }
        };
        task.execute();
    }

	/**
	 * Falls back to the given English literal when no Resources object is available.
	 */
	private String getSafeTitle(int id, String fallback) {
		Resources resources = getResources();
		return resources != null ? resources.getString(id) : fallback;
	}

    private String getLeadScanningTitle() {
        return getSafeTitle(R.string.side_nav_my_items_lead_scanning, "Lead Scanning");
    }

    private String getActivityFeedTitle() {
        return getSafeTitle(R.string.side_nav_my_items_activity_feed, "Activity Feed");
    }

    private String getMyScheduleTitle() {
        return getSafeTitle(R.string.side_nav_my_items_my_schedule, "My Schedule");
    }

    private String getMyMessagesTitle() {
        return getSafeTitle(R.string.side_nav_my_items_my_messages, "My Messages");
    }
    
    private String getMyContactsTitle() {
        return getSafeTitle(R.string.side_nav_my_items_my_contacts, "My Contacts");
    }
    
    private String getMyNotesTitle() {
        return getSafeTitle(R.string.side_nav_my_items_my_notes, "My Notes");
    }
    
    private String getMyTravelTitle() {
        return getSafeTitle(R.string.side_nav_my_items_my_travel, "My Travel");
    }

}
