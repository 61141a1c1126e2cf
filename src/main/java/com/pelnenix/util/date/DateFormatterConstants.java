package com.pelnenix.util.date;

import java.util.TimeZone;

/**
 * Time zones and formats shared by the date helpers.
 */
public class DateFormatterConstants {
    /**
     * The Z in HUB_DATE_PATTERN is a quoted literal, so formatters using it must be set to this
     * zone.
     */
    public static final TimeZone UTC_TZ = TimeZone.getTimeZone("UTC");

    /** Dates the servers send and expect, in UTC. */
    static final String HUB_DATE_PATTERN = "yyyy-MM-dd'T'HH:mm:ss'Z'";

    /** Local date-times stored in the databases; their text sorts in time order. */
    static final String LOCAL_DATE_PATTERN = "yyyy-MM-dd'T'HH:mm:ss";
}
