/*
 * Hibernate user type for String attributes that are stored encrypted through
 * EncryptedByteArrayColumnStringMapper, with versions compared in natural String order.
 */
package com.company.product.utils.hibernate.encryption;

import org.jadira.usertype.spi.shared.AbstractVersionableUserType;

public class EncryptedString extends AbstractVersionableUserType<String, byte[], EncryptedByteArrayColumnStringMapper> {

    @Override
    public int compare(Object x, Object y) {
        return ((String) x).compareTo((String) y);
    }
}
