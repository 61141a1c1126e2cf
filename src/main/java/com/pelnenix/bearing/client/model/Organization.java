/*
 * Adds an organisation's name and lead retrieval survey oid to the SyncObject columns. Only the
 * survey oid has a getter, read straight from the stored row.
 */
package com.pelnenix.bearing.client.model;

import java.util.LinkedHashMap;

/**
 * An exhibiting organisation; its lead gatherers collect leads through its survey.
 */
@DatabaseTable(tableName = "organizations")
public class Organization extends SyncObject {

    @Override
    public LinkedHashMap<String, Class<?>> propertyNamesAndTypes() {
        LinkedHashMap<String, Class<?>> names = super.propertyNamesAndTypes();
        names.put("name", String.class);
        names.put("lead_retrieval_survey_oid", String.class);
        return names;
    }

    public String getLeadRetrievalSurveyOid() {
        return getAsString("lead_retrieval_survey_oid");
    }
}
