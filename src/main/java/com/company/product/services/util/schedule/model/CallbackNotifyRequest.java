/*
 * Groups a schedule callback, the account it belongs to and a new next-run time into one value
 * whose fields are fixed at construction.
 */
package com.company.product.services.util.schedule.model;

import com.company.product.services.authentication.model.AccountInfo;

import lombok.Data;

import org.joda.time.DateTime;

/**
 * Lombok generates getters, equals, hashCode and toString from the three fields; because they are
 * final, it generates no setters.
 */
@Data
public class CallbackNotifyRequest {

    private final ScheduleCallback callback;

    private final DateTime newNextRunTz;

    private final AccountInfo accountInfo;

    public CallbackNotifyRequest(ScheduleCallback callback, DateTime newNextRunTz, AccountInfo accountInfo) {
        this.callback = callback;
        this.newNextRunTz = newNextRunTz;
        this.accountInfo = accountInfo;
    }
}
