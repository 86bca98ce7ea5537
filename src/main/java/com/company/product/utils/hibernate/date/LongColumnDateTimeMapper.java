package com.company.product.utils.hibernate.date;

import org.jadira.usertype.spi.shared.AbstractVersionableLongColumnMapper;
import org.joda.time.DateTime;

/**
 * Maps a Joda DateTime to epoch milliseconds in a long column; it reads back in the default zone.
 */
public class LongColumnDateTimeMapper extends AbstractVersionableLongColumnMapper<DateTime> {

    @Override
    public DateTime fromNonNullValue(Long value) {
        // The stored millis carry no zone, so a value written from any zone reads back as the same
        // instant.
        return new DateTime(value.longValue());
    }

    @Override
    public DateTime fromNonNullString(String value) {
        // The string form is the decimal millis count, e.g. "1500" is 1.5 seconds after the epoch;
        // a non-number throws NumberFormatException.
        return new DateTime(Long.parseLong(value));
    }

    @Override
    public Long toNonNullValue(DateTime value) {
        return value.getMillis();
    }

    @Override
    public String toNonNullString(DateTime value) {
        return Long.toString(value.getMillis());
    }
}
