package com.pelnenix.bearing.client.eventdirectory.event.cache;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The events being downloaded, by oid: each event's JSON with its download state under "flag"
 * ("queued", "downloading", "pausedDownload").
 */
public class EventCache {
    private static final EventCache instance = new EventCache();

    /**
     * A concurrent map, so it can be read and written from more than one thread without locking.
     */
    private final Map<String, JSONObject> events = new ConcurrentHashMap<>();

    public static EventCache getInstance() {
        return instance;
    }

    public void addEventToCache(JSONObject eventJSON, String state) {
        try {
            // The state is written into the caller's object, so that object changes as well.
            eventJSON.put("flag", state);
        } catch (JSONException e) {
            // a JSONObject takes any string value
        }
        // Adding an event with an oid already cached replaces the earlier entry.
        events.put(eventJSON.optString("oid"), eventJSON);
    }

    public JSONObject getCachedEvent(String eventOid) {
        return events.get(eventOid);
    }

    public void removeEventFromCache(String eventOid) {
        events.remove(eventOid);
    }
}
