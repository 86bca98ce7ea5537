/*
 * The checked wrapper EncryptionUtils throws for any failure while encrypting or decrypting.
 */
package com.company.product.utils.encryption;

public class EncryptionException extends Exception {
    public EncryptionException(Throwable cause) {
        super(cause);
    }
}
