package com.pelnenix.util.analytics;

/**
 * Where in the app an action was taken; passed between screens as a Serializable extra.
 */
public enum TrackedParameterContext {
    /**
     * Extras carry enum names, so a renamed constant no longer reads back from an older extra.
     */
    ACTION_CONTEXT_DETAIL,
    ACTION_CONTEXT_DVS,
    ACTION_CONTEXT_EVENT_GUIDE,
    ACTION_CONTEXT_LIST,
    ACTION_CONTEXT_PROFILE_PAGE,
    EVENT_DIRECTORY_CONTEXT_CURRENT_AND_FUTURE,
    EVENT_DIRECTORY_CONTEXT_PAST,
    EVENT_DIRECTORY_CONTEXT_SEARCH
}
