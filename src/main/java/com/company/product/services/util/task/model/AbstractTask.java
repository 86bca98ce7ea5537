/*
 * A base for tasks that holds the schedule, owning account, optional deadline and a stop flag.
 * Subclasses still supply the id, name, canRun and run. The schedule and account are set only
 * through the protected constructor. The deadline can be set later, and stop() can be called from
 * another thread while run() executes.
 */
package com.company.product.services.util.task.model;

import com.company.product.services.authentication.model.AccountInfo;
import com.company.product.services.util.schedule.model.Schedule;

import java.io.Serializable;

import org.joda.time.DateTime;

public abstract class AbstractTask implements Task, Serializable {

    /**
     * Volatile so that a stop() from another thread is seen by code polling isStopped(). No method
     * clears it, so a stopped task stays stopped.
     */
    private volatile boolean isStopped = false;
    private volatile Schedule schedule;
    private volatile DateTime deadline;
    private AccountInfo accountInfo;

    protected AbstractTask() {
    }

    protected AbstractTask(Schedule schedule, AccountInfo accountInfo) {
        this.schedule = schedule;
        this.accountInfo = accountInfo;
    }

    /**
     * Returns this so that a deadline can be chained onto construction; the deadline stays null
     * until this is called.
     */
    public AbstractTask setDeadline(DateTime deadline) {
        this.deadline = deadline;
        return this;
    }

    @Override
    public AccountInfo getAccountInfo() {
        return accountInfo;
    }

    @Override
    public DateTime getDeadline() {
        return deadline;
    }

    @Override
    public Schedule getSchedule() {
        return schedule;
    }

    @Override
    public boolean isStopped() {
        return isStopped;
    }

    @Override
    public void stop() {
        isStopped = true;
    }
}
