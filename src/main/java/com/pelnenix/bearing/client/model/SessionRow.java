package com.pelnenix.bearing.client.model;

import java.util.List;

/**
 * A session as a row of another session's detail: one of its subsessions, or a session related to
 * it (named in its related_session_oids).
 */
public class SessionRow extends Session {

    public enum SessionType {
        SUBSESSION,
        RELATED
    }

    /**
     * SUBSESSION finds the session's children; any other type finds its related sessions. Both
     * sort by start, then name.
     */
    public static List<SessionRow> getSessions(SessionType type, String sessionOid) {
        if (type == SessionType.SUBSESSION) {
            return findByCriteria(SessionRow.class, "parent_session_oid = ?", new String[]{sessionOid}, "start_datetime ASC, name ASC");
        }
        // Matching the oid with its surrounding quotes keeps "a" from matching inside "ab". An
        // unknown session gives no rows.
        return findByCriteria(SessionRow.class, "(SELECT related_session_oids FROM activities WHERE oid = ?) LIKE '%\"' || oid || '\"%'",
                new String[]{sessionOid}, "start_datetime ASC, name ASC");
    }

    public String getNxUrl() {
        return "nx://detail?tableName=activities&oid=" + getOid();
    }
}
