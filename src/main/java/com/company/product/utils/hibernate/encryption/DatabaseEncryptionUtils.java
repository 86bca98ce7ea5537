/*
 * Encrypts strings to bytes and decrypts bytes back to bytes or strings for database columns. Each
 * call passes EncryptionUtils a fixed salt, a fixed password-based cipher name and a key read from
 * a JVM system property. Strings are encoded as UTF-8 before encryption and decoded from UTF-8
 * after decryption, and a null input returns null without touching the key.
 */
package com.company.product.utils.hibernate.encryption;

import com.company.product.PlatformConstants;
import com.company.product.utils.encryption.EncryptionException;
import com.company.product.utils.encryption.EncryptionUtils;

import java.nio.charset.StandardCharsets;

public class DatabaseEncryptionUtils {

    public static byte[] decryptToBytes(byte[] value) throws EncryptionException {
        if (value == null) {
            return null;
        }
        String password = getEncryptionKey();
        return EncryptionUtils.decrypt(value,
                PlatformConstants.DATABASE_ENCRYPTION_SALT,
                "PBEWithSHA256And256BitAES-CBC-BC",
                password);
    }

    public static String decryptToString(byte[] value) throws EncryptionException {
        if (value == null) {
            return null;
        }

        byte[] decrypted = decryptToBytes(value);
        return new String(decrypted, StandardCharsets.UTF_8);
    }

    public static byte[] encryptToBytes(String value) throws EncryptionException {
        if (value == null) {
            return null;
        }

        String password = getEncryptionKey();
        return EncryptionUtils.encrypt(value.getBytes(StandardCharsets.UTF_8),
                PlatformConstants.DATABASE_ENCRYPTION_SALT,
                "PBEWithSHA256And256BitAES-CBC-BC",
                password);
    }

    /**
     * The property is read again on every call, so it must be set before the first encrypt or
     * decrypt; if it is absent this returns null, and that null is passed on as the password.
     */
    private static String getEncryptionKey() {
        return System.getProperty("database.encryption.key");
    }
}
