package com.company.product.utils;

import java.time.ZoneId;

import org.joda.time.DateTimeZone;

public class TimeZoneIds {

    /**
     * Maps an alias or legacy id ("US/Eastern", "EST") to its canonical region id ("America/New_York"); a canonical id,
     * a null or an unknown id comes back unchanged.
     */
    public static String normalize(String timezoneId) {
        if (timezoneId == null) {
            return null;
        }
        // Ids listed in ZoneId.SHORT_IDS are swapped for that table's value before Joda sees them.
        String id = ZoneId.SHORT_IDS.getOrDefault(timezoneId, timezoneId);
        try {
            // Returns Joda's id for the zone; an id Joda rejects makes the original input come
            // back as given.
            return DateTimeZone.forID(id).getID();
        } catch (IllegalArgumentException e) {
            return timezoneId;
        }
    }
}
