/*
 * Checked exception that GenericResolver's getByUuid and getByUuidInNew declare. Each constructor
 * passes its arguments unchanged to Exception, so message, cause and suppression settings behave
 * as in the base class.
 */
package com.company.product.services.core.dao;

public class NonUniqueItemException extends Exception {

    public NonUniqueItemException() {
        super();
    }

    public NonUniqueItemException(String message) {
        super(message);
    }

    public NonUniqueItemException(String message, Throwable cause) {
        super(message, cause);
    }

    public NonUniqueItemException(Throwable cause) {
        super(cause);
    }

    public NonUniqueItemException(String message, Throwable cause, boolean enableSuppression, boolean writableStackTrace) {
        super(message, cause, enableSuppression, writableStackTrace);
    }

}
