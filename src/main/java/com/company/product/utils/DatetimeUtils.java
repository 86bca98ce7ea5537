/*
 * Joda-Time helpers for the current time, time zone lookup and calendar-day comparison. Zone ids
 * pass through TimeZoneIds.normalize before Joda resolves them.
 */
package com.company.product.utils;

import java.util.TimeZone;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

public class DatetimeUtils {

    public static DateTime getCurrentDatetime() {
        return DateTime.now();
    }

    public static DateTime getCurrentDatetimeInTz(String timezoneId) {
        return DateTime.now(toDateTimeZone(timezoneId));
    }

    public static TimeZone getDefaultTimezone() {
        return TimeZone.getDefault();
    }

    /**
     * The zone of the id after {@link TimeZoneIds#normalize}; a null id gives the default zone.
     */
    public static DateTimeZone toDateTimeZone(String timezoneId) {
        if (timezoneId == null) {
            return DateTimeZone.getDefault();
        }
        // Joda's forID throws IllegalArgumentException for an id it does not know, because
        // normalize returns unknown ids unchanged.
        return DateTimeZone.forID(TimeZoneIds.normalize(timezoneId));
    }

    public static boolean isSameDay(DateTime first, DateTime second) {
        // Both instants are compared as dates in the first one's zone. For example, 23:30 in UTC
        // and 00:30 the next day at +02:00 (22:30 UTC) give the same day.
        return first.toLocalDate().equals(second.withZone(first.getZone()).toLocalDate());
    }
}
