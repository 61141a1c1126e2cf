package com.pelnenix.bearing.client.model;

import java.util.LinkedHashMap;

/**
 * A survey or live poll of the event, answered through the survey polling service.
 */
@DatabaseTable(tableName = "surveys")
public class Survey extends SyncObject {

    @Override
    public LinkedHashMap<String, Class<?>> propertyNamesAndTypes() {
        LinkedHashMap<String, Class<?>> names = super.propertyNamesAndTypes();
        names.put("name", String.class);
        names.put("cvent_survey_id", Long.class);
        names.put("survey_type", String.class);
        names.put("activity_oid", String.class);
        names.put("tag_name", String.class);
        return names;
    }

    public Long getCventSurveyId() {
        return getAsLong("cvent_survey_id");
    }
}
