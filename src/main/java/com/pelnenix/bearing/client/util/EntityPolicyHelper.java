package com.pelnenix.bearing.client.util;

import com.pelnenix.bearing.client.model.Session;
import com.pelnenix.bearing.client.model.SyncObject;

/**
 * The event's rules for changing a schedule; 0 allows, 3 refuses.
 */
public class EntityPolicyHelper {

    /**
     * A session can be added unless the server counts it full.
     */
    public int isAddingSessionAllowed(String sessionOid) {
        // An oid with no local session is allowed (0).
        Session session = SyncObject.findFirstByOid(Session.class, sessionOid);
        return session != null && "full".equals(session.getSessionState()) ? 3 : 0;
    }

    /**
     * A mandatory session (session_state "mandatory") stays in the schedule.
     */
    public int isRemovingFromScheduleAllowed(String sessionOid) {
        Session session = SyncObject.findFirstByOid(Session.class, sessionOid);
        // Any state other than "mandatory", or an unknown oid, allows removal.
        return session != null && "mandatory".equals(session.getSessionState()) ? 3 : 0;
    }
}
