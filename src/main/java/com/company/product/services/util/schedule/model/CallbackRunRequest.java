/*
 * Groups a schedule callback, its schedule, a deadline and the account it belongs to into one
 * value whose fields are fixed at construction.
 */
package com.company.product.services.util.schedule.model;

import com.company.product.services.authentication.model.AccountInfo;

import lombok.Data;

import org.joda.time.DateTime;

/**
 * Lombok derives equals and hashCode from all four fields, so two requests are equal only when
 * every field compares equal.
 */
@Data
public class CallbackRunRequest {

    private final ScheduleCallback callback;

    private final Schedule schedule;

    private final DateTime deadline;

    private final AccountInfo accountInfo;

    /**
     * No argument is checked, so any field may be null and its getter returns it as given.
     */
    public CallbackRunRequest(ScheduleCallback callback, Schedule schedule, DateTime deadline, AccountInfo accountInfo) {
        this.callback = callback;
        this.schedule = schedule;
        this.deadline = deadline;
        this.accountInfo = accountInfo;
    }
}
