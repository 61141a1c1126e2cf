package com.pelnenix.bearing.client.eventguide.sync.usersync;

import org.json.JSONObject;

/**
 * A model read from a sync payload whose keys differ from its columns.
 */
public interface AggregateMappable {
    /**
     * Pairs {json key, column} for the payload's container, e.g. "deleted".
     */
    String[][] getMappingFrom(String jsonContainer);

    /**
     * Called after the mapped columns are set, for values that need more than a copy.
     */
    void appendExtraDeserializedValues(JSONObject jsonObject, String jsonContainer);
}
