package com.pelnenix.bearing.client.navigation;

import android.content.Context;

import com.pelnenix.bearing.client.account.AuthenticationHelper;
import com.pelnenix.bearing.client.eventguide.helper.ActiveEventHelper;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.model.LaunchItem;
import com.pelnenix.bearing.client.model.User;
import com.pelnenix.util.CCLogger;

import java.util.HashMap;
import java.util.Map;

/**
 * This class manages the access to different activities under an event.
 * TODO: Create a more centralized class for checking access in general
 */

public class NavigationAccessController {

	private static final String TAG = "NavigationAccessController";

	private static Map<AccessMask, AuthenticationAction> accessConditionMap = new HashMap<AccessMask, AuthenticationAction>();
	private AuthenticationFactors authenticationFactors = new AuthenticationFactors();

	static {
		initAccessConditions();
	}

	/**
	 * Access is first granted based on event privacy and login status
	 * If the user is a member of the event, access is granted based on event content privacy
	 * @return AuthenticationAction that is business logic specific so that the app can build the necessary intent and redirect
	 * The AuthenticationAction depends on Activity's privacy, user's login status and user's membership relation with the event
	 */
	public final AuthenticationAction getAuthenticationAction(final String simplifiedURL, final Context context, LaunchItem launchItem) {
		// With no active event, access is always granted.
		AuthenticationAction authenticationAction = AuthenticationAction.PROCEED_TO_CONTENT;

		if (ActiveEventHelper.getActiveEvent(context) == null) {
			return authenticationAction;
		}

		boolean isInviteOnly = isEventInviteOnly();
		boolean isLocked = false;
		// Without a launch item, the locked state comes from the context's verifier if it has one,
		// otherwise from the launch item stored for the URL with its context parameter stripped.
		if (launchItem == null) {
			String strippedUrl = NavigatorUrl.strip(simplifiedURL, "context");
			if(context instanceof LockedContentService.LockedContentVerifier) {
				try {
					isLocked = ((LockedContentService.LockedContentVerifier)context).isLocked(strippedUrl);
				} catch (LockedContentService.InitializationError e) {
					// Fall back on querying the database
					CCLogger.warn(TAG, "getAuthenticationAction", "Unable to verify locked content from the LockedContentService, falling back to database access - " + e.getMessage());
					launchItem = getLaunchItem(strippedUrl);
				}
			} else {
				launchItem = getLaunchItem(strippedUrl);
			}
		}

		// A stored or passed launch item overrides any verifier result.
		if (launchItem != null) {
			isLocked = launchItem.isLocked();
		}
		
		boolean isLoggedIn = AuthenticationHelper.isAuthenticated();
		boolean isAttendee = isUserOnAttendeeList();
		boolean isOrganizer = false; // TODO: Add logic to set if the User is an organizer or not. 
		boolean isBlockedFromEvent = User.getInstance().isBlockedFromEvent(Event.getSelectedEventOid());
		
		authenticationAction = authenticationFactors.getAuthenticationAction(isInviteOnly, isLocked, isLoggedIn, isAttendee, isOrganizer, simplifiedURL);
		// A blocked user who would be asked to register is told they were removed instead; every
		// other action passes through unchanged.
		switch (authenticationAction) {
			case MUST_REGISTER_TO_PROCEED:
				if(isBlockedFromEvent) {
					authenticationAction = AuthenticationAction.REMOVED_FROM_EVENT;
					break;
				}
		}
		
		return authenticationAction;
	}

	private LaunchItem getLaunchItem(String strippedUrl) {
		return LaunchItem.findFirstByField(LaunchItem.class, "url", strippedUrl);
	}

	private class AuthenticationFactors {
		public AuthenticationAction getAuthenticationAction(boolean isInviteOnly, boolean isLocked, boolean isLoggedIn, boolean isAttendee, boolean isOrganizer, String url) {

			boolean isAttendeeList = (url != null && url.startsWith("nx://attendees"));
			AccessMask accessMask = new AccessMask(isLoggedIn, isInviteOnly, isLocked, isAttendee, isOrganizer, isAttendeeList);
			// Combinations missing from the table default to PROCEED_TO_CONTENT; these include
			// every mask with the organizer bit set and every logged-in, locked case where the
			// user is on the attendee list.
			AuthenticationAction action = accessConditionMap.get(accessMask);
			if(action != null) {
				return action;
			} else {
				return AuthenticationAction.PROCEED_TO_CONTENT;
			}
		}
	}

	public static boolean isEventInviteOnly() {
		Event selectedEvent = Event.getSelectedEvent();
		if (selectedEvent == null) {
			return false;
		}
		return selectedEvent.isInviteOnly();
	}	
	
	public static boolean canUserJoinAttendeeList() {
		Event selectedEvent = Event.getSelectedEvent();
		if (selectedEvent == null) {
			return false;			
		}
		// Logged-out users cannot join invite-only events; in the end joining is allowed only for
		// events that are not invite-only and that the user is not already on.
		if (!AuthenticationHelper.isAuthenticated() && Event.getSelectedEvent().isInviteOnly()) {
			return false;
		} 

		return !isUserOnAttendeeList() && !Event.getSelectedEvent().isInviteOnly();
	}

	public static boolean isUserOnAttendeeList() {
		Event selectedEvent = Event.getSelectedEvent();
		if (selectedEvent == null) {
			return false;			
		}

		User user = User.getInstance();
		// Membership counts only while authenticated, so a logged-out user is never on the list.
		return user != null && AuthenticationHelper.isAuthenticated() && user.isAssociatedWithEvent(selectedEvent.getOid());
	}
	
	/**
	 * Runs from the static initializer, before any lookup; keys are the masks, so a repeated
	 * combination would overwrite the earlier entry.
	 */
	public static void initAccessConditions() {
		initAuthenticated();
		initUnauthenticated();
	}
	
	// AccessMask arguments: isLoggedIn, isInviteOnly, isLocked, isUserOnAttendeeList, isOrganizer, isAttendeeList
	private static void initUnauthenticated() {
		
		// Event is public, Activity is unlocked
		accessConditionMap.put(new AccessMask(false, false, false, false, false, false), AuthenticationAction.PROCEED_TO_CONTENT);
		accessConditionMap.put(new AccessMask(false, false, false, false, false, true), AuthenticationAction.OPTIONALLY_REGISTER_TO_PROCEED);

		// Event is public, Activity is locked
		accessConditionMap.put(new AccessMask(false, false, true, false, false, false), AuthenticationAction.MUST_LOGIN_TO_PROCEED);
		accessConditionMap.put(new AccessMask(false, false, true, false, false, true), AuthenticationAction.MUST_LOGIN_TO_PROCEED);

		// Event is private, Activity is unlocked
		accessConditionMap.put(new AccessMask(false, true, false, false, false, false), AuthenticationAction.PROCEED_TO_CONTENT);
		accessConditionMap.put(new AccessMask(false, true, false, false, false, true), AuthenticationAction.PROCEED_TO_CONTENT);

		// Event is private, Activity is locked
		accessConditionMap.put(new AccessMask(false, true, true, false, false, false), AuthenticationAction.MUST_LOGIN_TO_PROCEED);
		accessConditionMap.put(new AccessMask(false, true, true, false, false, true), AuthenticationAction.MUST_LOGIN_TO_PROCEED);
	}
	private static void initAuthenticated() {
		
		// Event is public, Activity is unlocked, User is not on attendee list
		accessConditionMap.put(new AccessMask(true, false, false, false, false, false), AuthenticationAction.PROCEED_TO_CONTENT);
		accessConditionMap.put(new AccessMask(true, false, false, false, false, true), AuthenticationAction.OPTIONALLY_REGISTER_TO_PROCEED);

		// Event is public, Activity is unlocked, User is on attendee list
		accessConditionMap.put(new AccessMask(true, false, false, true, false, false), AuthenticationAction.PROCEED_TO_CONTENT);
		accessConditionMap.put(new AccessMask(true, false, false, true, false, true), AuthenticationAction.PROCEED_TO_CONTENT);

		// Event is public, Activity is locked, User is not on attendee list
		accessConditionMap.put(new AccessMask(true, false, true, false, false, false), AuthenticationAction.MUST_REGISTER_TO_PROCEED);
		accessConditionMap.put(new AccessMask(true, false, true, false, false, true), AuthenticationAction.MUST_REGISTER_TO_PROCEED);

		// Event is private, Activity is unlocked, User is not on attendee list
		accessConditionMap.put(new AccessMask(true, true, false, false, false, false), AuthenticationAction.PROCEED_TO_CONTENT);
		accessConditionMap.put(new AccessMask(true, true, false, false, false, true), AuthenticationAction.PROCEED_TO_CONTENT);

		// Event is private, Activity is locked, User is not on attendee list
		accessConditionMap.put(new AccessMask(true, true, true, false, false, false), AuthenticationAction.MUST_BE_INVITED_TO_PROCEED);
		accessConditionMap.put(new AccessMask(true, true, true, false, false, true), AuthenticationAction.MUST_BE_INVITED_TO_PROCEED);
	}
	
	/**
	 * Each flag takes its own bit, so equal flag sets always give equal masks, and the mask is
	 * used directly as the hash.
	 */
	private static class AccessMask {
		private int mask ;
		//Constructor
		public AccessMask(boolean isLoggedIn, boolean isInviteOnly, boolean isRestricted, boolean isUserOnAttendeeList, boolean isOrganizer, boolean isAttendeeList) {
			mask = generateBitmask(isLoggedIn, isInviteOnly, isRestricted, isUserOnAttendeeList, isOrganizer, isAttendeeList);
		}
		
		protected int getMask() {
			return this.mask;
		}
		
		@Override
		public int hashCode() {
			return this.mask;
		}
		
		@Override
		public String toString() {
        	return maskToString(this.mask);
		}
		
	    /**
	     * Determines whether this object is equal to another
	     *
	     * @param obj object to test against
	     * @return true if referential equality or if permission identifiers match
	     */
	    @Override
	    public boolean equals(Object obj) {
	        boolean equals = false;
	        if (obj instanceof AccessMask) {
	        	equals = (((AccessMask) obj).getMask() == this.getMask());
	        }
	        else {
	            equals = super.equals(obj);
	        }
	        return equals;
	    }

		private Integer generateBitmask(boolean isLoggedIn, boolean isInviteOnly, boolean isLocked, boolean isUserOnAttendeeList, boolean isOrganizer, boolean isAttendeeList) {
			int result;
			final int POS1=1;
			final int POS4=1 << 4;
			final int POS8=1 << 8;
			final int POS12=1 << 12;
			final int POS16=1 << 16;
			final int POS20=1 << 20;
			
			// Bits are 20 logged in, 16 invite only, 12 locked, 8 on attendee list, 4 organizer, 0
			// attendee list. For example, logged in, locked and on the attendee list gives 1048576
			// + 4096 + 256 = 1052928.
			result = (isLoggedIn? POS20 : 0) + (isInviteOnly? POS16 : 0) + (isLocked? POS12 : 0) + (isUserOnAttendeeList? POS8 : 0) + (isOrganizer? POS4 : 0) + (isAttendeeList? POS1 : 0);
			return result;
		}

	    private boolean isLoggedIn(int mask) {
	        return (mask & (1<<20))==(1<<20);
	    }

	    private boolean isInviteOnly(int mask) {
	        return (mask & (1<<16))==(1<<16);
	    }

	    private boolean isLocked(int mask) {
	        return (mask & (1<<12))==(1<<12);
	    }

	    private boolean isAttendee(int mask) {
	        return (mask & (1<<8))==(1<<8);
	    }
	    
	    private boolean isOrganizer(int mask) {
	        return (mask & 0x10)==0x10;
	    }
	    
	    private boolean isAttendeeList(int mask) {
	        return (mask & 1)==1;
	    }
	    
        private String maskToString(int mask) {
        	return "isLoggedIn=" + isLoggedIn(mask) + " isInviteOnly=" + isInviteOnly(mask) + " isLocked=" + isLocked(mask) + " isAttendee=" + isAttendee(mask) +
        			" isOrganizer=" + isOrganizer(mask) + " isAttendeeList=" + isAttendeeList(mask);
        }
	}
	
	
    public enum AuthenticationAction {
        PROCEED_TO_CONTENT,
        MUST_LOGIN_TO_PROCEED,
        MUST_REGISTER_TO_PROCEED,
        OPTIONALLY_REGISTER_TO_PROCEED,
        MUST_BE_INVITED_TO_PROCEED,
        SIGN_UP_TO_PROCEED,
        REMOVED_FROM_EVENT,
    }
}
