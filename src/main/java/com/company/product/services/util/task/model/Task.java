/*
 * The contract for a schedulable unit of work: its identity, deadline, schedule, owning account, a
 * stop flag, a canRun check, and run, which receives a Spring BeanFactory for looking up beans.
 */
package com.company.product.services.util.task.model;

import com.company.product.services.authentication.model.AccountInfo;
import com.company.product.services.util.schedule.model.Schedule;

import org.joda.time.DateTime;
import org.springframework.beans.factory.BeanFactory;

public interface Task {

    String getTaskUuid();

    String getTaskName();

    DateTime getDeadline();

    Schedule getSchedule();

    AccountInfo getAccountInfo();

    boolean isStopped();

    void stop();

    boolean canRun();

    void run(BeanFactory beanFactory);
}
