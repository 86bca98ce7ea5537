/*
 * Checked exception that wraps the failure behind an event service call.
 */
package com.company.product.services.event.core;

public class EventServiceException extends Exception {
    public EventServiceException(Throwable cause) {
        super(cause);
    }
}
