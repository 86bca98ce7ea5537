/*
 * Maps a String attribute to a binary column by encrypting it on write and decrypting it on read
 * through DatabaseEncryptionUtils, rethrowing any EncryptionException as a HibernateException.
 * Conversions to and from a plain string form always throw, so only the byte form is used.
 */
package com.company.product.utils.hibernate.encryption;

import com.company.product.utils.encryption.EncryptionException;

import java.sql.Types;

import org.hibernate.HibernateException;
import org.hibernate.type.SingleColumnType;
import org.hibernate.type.StandardBasicTypes;
import org.jadira.usertype.spi.shared.AbstractColumnMapper;
import org.jadira.usertype.spi.shared.VersionableColumnMapper;

public class EncryptedByteArrayColumnStringMapper extends AbstractColumnMapper<String, byte[]> implements
        VersionableColumnMapper<String, byte[]> {

    private static final long serialVersionUID = -8841076386861845448L;

    @Override
    public SingleColumnType<? super byte[]> getHibernateType() {
        return StandardBasicTypes.BINARY;
    }

    @Override
    public int getSqlType() {
        return Types.BINARY;
    }

    @Override
    public String fromNonNullValue(byte[] value) {
        try {
            // A decryption failure fails the load, so a later save cannot overwrite the stored value.
            return DatabaseEncryptionUtils.decryptToString(value);
        } catch (EncryptionException e) {
            throw new HibernateException(e);
        }
    }

    /**
     * An encrypted column has no string form, so every call on this path throws
     * IllegalArgumentException; toNonNullString below does the same.
     */
    @Override
    public String fromNonNullString(String s) {
        throw new IllegalArgumentException();
    }

    @Override
    public byte[] toNonNullValue(String value) {
        try {
            // An encryption failure fails the write instead of storing null in place of the value.
            return DatabaseEncryptionUtils.encryptToBytes(value);
        } catch (EncryptionException e) {
            throw new HibernateException(e);
        }
    }

    @Override
    public String toNonNullString(String value) {
        throw new IllegalArgumentException();
    }

    /**
     * Builds a version value by creating a returnedClass() instance with its no-argument
     * constructor and encrypting it with toNonNullValue, so each call yields freshly encrypted
     * bytes.
     */
    @Override
    public byte[] generateCurrentValue() {
        try {
            String string = returnedClass().newInstance();
            return toNonNullValue(string);
        } catch (InstantiationException ex) {
            throw new IllegalStateException("Cannot construct versionable Long value", ex);
        } catch (IllegalAccessException ex) {
            throw new IllegalStateException("Cannot access versionable Long value", ex);
        }
    }
}
