/*
 * Hibernate user type that stores Joda DateTime values through LongColumnDateTimeMapper in a Long
 * column, ordering versions by DateTime comparison.
 */
package com.company.product.utils.hibernate.date;

import org.jadira.usertype.spi.shared.AbstractVersionableUserType;
import org.joda.time.DateTime;

public class PersistentDateTimeAsMillisLong extends AbstractVersionableUserType<DateTime, Long, LongColumnDateTimeMapper> {

    @Override
    public int compare(Object x, Object y) {
        return ((DateTime) x).compareTo((DateTime) y);
    }
}
