/*
 * Unchecked exception with a message, thrown for a schedule the code rejects.
 */
package com.company.product.services.util.schedule.core;

public class InvalidScheduleException extends RuntimeException {
    public InvalidScheduleException(String message) {
        super(message);
    }
}
