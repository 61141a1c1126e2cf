package com.pelnenix.util.date;

import android.text.TextUtils;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

/**
 * Converts dates to and from the text forms that the servers, the databases and the screens use.
 */
public class DateUtility {

    /**
     * The servers' date form; callers pass the time zone, so the shared instance is only used under
     * its own lock.
     */
    public static final SimpleDateFormat HUB_DATE_FORMATTER = new SimpleDateFormat(DateFormatterConstants.HUB_DATE_PATTERN, Locale.US);

    /**
     * Locks on the format because SimpleDateFormat keeps the zone and its working state in the
     * instance; setting the zone and formatting must happen together.
     */
    public static String localDateStringForDateAndFormat(Date date, SimpleDateFormat format, TimeZone timeZone) {
        synchronized (format) {
            format.setTimeZone(timeZone);
            return format.format(date);
        }
    }

    /**
     * A date in the form the database stores, in the device's time zone, e.g. 2026-12-20T09:30:00.
     */
    public static String formatDateToDeviceTimezone(Date date) {
        // A new instance per call, so no lock is needed.
        SimpleDateFormat format = new SimpleDateFormat(DateFormatterConstants.LOCAL_DATE_PATTERN, Locale.US);
        format.setTimeZone(TimeZone.getDefault());
        return format.format(date);
    }

    /**
     * A date in UTC for a REST path or query, e.g. 2026-12-20T09:30:00Z.
     */
    public static String formatDatetimeForRESTURL(Date date) {
        // Always UTC, to match the literal Z the pattern writes.
        return localDateStringForDateAndFormat(date, HUB_DATE_FORMATTER, DateFormatterConstants.UTC_TZ);
    }

    /**
     * Reads a server date (UTC with a trailing Z or an offset) or a stored local date; returns null
     * for null, empty or unreadable text.
     */
    public static Date stringToDate(String text) {
        if (TextUtils.isEmpty(text)) {
            return null;
        }
        // Order matters: parse reads only a prefix, so the local form would accept
        // "2026-12-20T09:30:00Z" and drop the Z, and "yyyy-MM-dd" would accept any of them. The
        // strictest forms go first.
        String[][] forms = {
                {DateFormatterConstants.HUB_DATE_PATTERN, "UTC"},
                {"yyyy-MM-dd'T'HH:mm:ssXXX", null},
                {DateFormatterConstants.LOCAL_DATE_PATTERN, null},
                {"yyyy-MM-dd", null}};
        for (String[] form : forms) {
            SimpleDateFormat format = new SimpleDateFormat(form[0], Locale.US);
            // Non-lenient, so out-of-range fields such as month 13 fail instead of rolling over.
            format.setLenient(false);
            // Forms without a zone read in the device's zone, unless the text carries its own
            // offset.
            if (form[1] != null) {
                format.setTimeZone(TimeZone.getTimeZone(form[1]));
            }
            try {
                return format.parse(text);
            } catch (ParseException e) {
                // try the next form
            }
        }
        return null;
    }

    /**
     * "Mon, Dec 20, 9:00 AM - 10:30 AM" in the given time zone; without withDate only the times.
     * An end on another day carries its own date.
     */
    public static String formatDisplayableStartAndEndDate(Date start, Date end, TimeZone timeZone, boolean withDate) {
        if (start == null) {
            return "";
        }
        // A null zone means the device's.
        TimeZone zone = timeZone != null ? timeZone : TimeZone.getDefault();
        SimpleDateFormat day = new SimpleDateFormat("EEE, MMM d", Locale.getDefault());
        DateFormat time = DateFormat.getTimeInstance(DateFormat.SHORT, Locale.getDefault());
        day.setTimeZone(zone);
        time.setTimeZone(zone);
        StringBuilder text = new StringBuilder();
        if (withDate) {
            text.append(day.format(start)).append(", ");
        }
        text.append(time.format(start));
        if (end != null) {
            text.append(" - ");
            // Compares the day texts, e.g. "Mon, Dec 20"; when they match, the end shows only its
            // time.
            if (withDate && !day.format(start).equals(day.format(end))) {
                text.append(day.format(end)).append(", ");
            }
            text.append(time.format(end));
        }
        return text.toString();
    }

    /**
     * How long ago a date was: "now", then minutes ("5m"), hours ("3h"), days ("2d") and, after a
     * week, the date itself.
     */
    public static String getElapsedTimeInSmartFormat(Date date) {
        if (date == null) {
            return "";
        }
        // Dates in the future clamp to 0 and read "now".
        long elapsed = Math.max(0, System.currentTimeMillis() - date.getTime());
        if (elapsed < TimeUnit.MINUTES.toMillis(1)) {
            return "now";
        } else if (elapsed < TimeUnit.HOURS.toMillis(1)) {
            // Units truncate: 90 minutes gives "1h" and 47 hours gives "1d".
            return TimeUnit.MILLISECONDS.toMinutes(elapsed) + "m";
        } else if (elapsed < TimeUnit.DAYS.toMillis(1)) {
            return TimeUnit.MILLISECONDS.toHours(elapsed) + "h";
        } else if (elapsed < TimeUnit.DAYS.toMillis(7)) {
            return TimeUnit.MILLISECONDS.toDays(elapsed) + "d";
        }
        // From exactly 7 days on, the date in the device's medium form.
        return DateFormat.getDateInstance(DateFormat.MEDIUM, Locale.getDefault()).format(date);
    }
}
