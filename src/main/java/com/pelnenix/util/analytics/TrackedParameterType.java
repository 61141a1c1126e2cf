package com.pelnenix.util.analytics;

/**
 * The keys of a recorded action's parameters.
 */
public enum TrackedParameterType {
    /**
     * Putting a key twice in a TrackedParameterMap replaces the value but keeps its first
     * position.
     */
    ACTION,
    ACTION_CONTEXT,
    ENTITY_RECORD_OID,
    ENTITY_TABLE_NAME,
    EVENT_OID,
    EVENT_SHORTNAME,
    LIVE_QA_USER_TYPE,
    NETWORK,
    TYPE,
    URL,
    VIEW_TITLE,
    VIEW_TYPE_LIVE_QA
}
