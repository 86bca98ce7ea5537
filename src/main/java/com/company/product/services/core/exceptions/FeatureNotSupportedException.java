/*
 * Unchecked exception for an operation the program does not support, with or without a message.
 */
package com.company.product.services.core.exceptions;

public class FeatureNotSupportedException extends RuntimeException {
    public FeatureNotSupportedException() {
    }

    public FeatureNotSupportedException(String message) {
        super(message);
    }
}
