/*
 * Resolves the Event a screen works on in a fixed order and passes it between screens as a
 * parcelable extra, with Event.getSelectedEvent as the last fallback. initActiveEvent and
 * saveActiveEvent keep an IActiveEventContext's event across recreation.
 */
package com.pelnenix.bearing.client.eventguide.helper;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.pelnenix.bearing.client.model.Event;

/**
 * Finds the event a screen shows: its own, the one its intent names (extra
 * com.pelnenix.activeEvent), or else the selected event.
 */
public class ActiveEventHelper {
    public static final String EXTRA_ACTIVE_EVENT = "com.pelnenix.activeEvent";

    /**
     * A screen that keeps its event across recreation.
     */
    public interface IActiveEventContext {
        Event getActiveEvent();

        void setActiveEvent(Event event);
    }

    /**
     * Checks in order: the context's own non-null event, then an activity's intent extra, then the
     * selected event. A context that is neither kind gets the selected event.
     */
    public static Event getActiveEvent(Context context) {
        if (context instanceof IActiveEventContext && ((IActiveEventContext) context).getActiveEvent() != null) {
            return ((IActiveEventContext) context).getActiveEvent();
        }
        if (context instanceof Activity && ((Activity) context).getIntent() != null) {
            Event event = ((Activity) context).getIntent().getParcelableExtra(EXTRA_ACTIVE_EVENT);
            if (event != null) {
                return event;
            }
        }
        return Event.getSelectedEvent();
    }

    /**
     * Passes the activity's event on to the screen the bundle starts.
     */
    public static void bundleActiveEvent(Activity activity, Bundle bundle) {
        Event event = getActiveEvent(activity);
        // Nothing is put when no event is found, so the started screen falls back to its own
        // lookup.
        if (event != null) {
            bundle.putParcelable(EXTRA_ACTIVE_EVENT, event);
        }
    }

    public static void initActiveEvent(Bundle savedInstanceState, Intent intent, IActiveEventContext activeEventContext) {
        // Saved state wins over the intent, so an event kept before recreation survives even if
        // the intent names another.
        Event event = savedInstanceState != null ? (Event) savedInstanceState.getParcelable(EXTRA_ACTIVE_EVENT) : null;
        if (event == null && intent != null) {
            event = intent.getParcelableExtra(EXTRA_ACTIVE_EVENT);
        }
        activeEventContext.setActiveEvent(event != null ? event : Event.getSelectedEvent());
    }

    public static void saveActiveEvent(Bundle outState, IActiveEventContext activeEventContext) {
        // A null event is not saved, so on restore initActiveEvent falls through to the intent.
        if (activeEventContext.getActiveEvent() != null) {
            outState.putParcelable(EXTRA_ACTIVE_EVENT, activeEventContext.getActiveEvent());
        }
    }
}
