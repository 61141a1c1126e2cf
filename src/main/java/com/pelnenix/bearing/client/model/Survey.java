/*
 * Holds surveys as rows of the event database, since the class has no DBContext annotation.
 * getRelatedSurveys selects them by type and by whether they belong to the session or to any of
 * the given tag names, ordered by name.
 */
package com.pelnenix.bearing.client.model;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Set;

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

    public enum SurveyType {
        POLLING,
        STANDARD
    }

    public String getName() {
        return getAsString("name");
    }

    /**
     * The surveys of a type that belong to the session, or to one of its tags.
     */
    public static List<Survey> getRelatedSurveys(Session session, Set<String> tagNames, SurveyType type) {
        // With tags {a, b} and POLLING this becomes "survey_type = ? AND (activity_oid = ? OR
        // tag_name = ? OR tag_name = ?)" with args ["polling", session oid, "a", "b"]; the bracket
        // keeps the type test applied to every alternative.
        StringBuilder where = new StringBuilder("survey_type = ? AND (activity_oid = ?");
        List<String> args = new ArrayList<>(Arrays.asList(type.name().toLowerCase(Locale.US), session.getOid()));
        for (String tagName : tagNames) {
            where.append(" OR tag_name = ?");
            args.add(tagName);
        }
        // The closing bracket is appended only after the loop, so an empty tag set still yields a
        // valid "(activity_oid = ?)".
        return findByCriteria(Survey.class, where.append(')').toString(), args.toArray(new String[0]), "name ASC");
    }

    public Long getCventSurveyId() {
        // Null when the column is missing or cannot be read as a number.
        return getAsLong("cvent_survey_id");
    }
}
