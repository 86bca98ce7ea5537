package com.company.product.services.util.task;

import com.company.product.services.authentication.model.AccountInfo;
import com.company.product.services.core.annotations.N;
import com.company.product.services.util.schedule.model.Schedule;
import com.company.product.services.util.task.model.TaskClosure;
import com.company.product.services.util.task.model.TaskClosureWithDeadline;
import com.company.product.services.util.task.model.TaskExecutorSupportData;

import java.util.List;

/**
 * Queues closures as one-off or scheduled tasks, and reports on the executor and on rejected
 * submissions.
 */
public interface TaskExecutorService {
    /**
     * Execute this task repeatedly according to schedule specified.
     */
    String queue(String name, @N AccountInfo accountInfo, Schedule schedule, TaskClosure closure);

    /**
     * Execute this task repeatedly according to schedule specified
     * skipping repeats if the task is already running
     */
    String queueUnique(String name, @N AccountInfo accountInfo, Schedule schedule, TaskClosure closure);

    /**
     * Execute this task repeatedly according to schedule specified
     * skipping repeats if the task is already running
     */
    String queueUnique(String name, @N AccountInfo accountInfo, Schedule schedule, TaskClosureWithDeadline closure);

    /**
     * Execute this task once
     * <b>Might be rejected if queue is full and all tasks are busy!</b>
     */
    TaskFuture queue(String name, @N AccountInfo accountInfo, TaskClosure closure);

    /**
     * Execute this task once
     * <b>Might be rejected if queue is full and all tasks are busy!</b>
     */
    TaskFuture queue(String name, TaskClosure closure);

    /**
     * Takes the id returned by queue or queueUnique, which is the task id the schedule service was
     * given.
     */
    boolean removeTask(String scheduleUuid);

    void removeTasks(List<String> scheduleUuidList);

    Schedule getTaskSchedule(String scheduleUuid);

    List<Schedule> getTaskSchedules(List<String> scheduleUuidList);

    /**
     * Returns empty data when the executor is not a ThreadPoolExecutor.
     */
    TaskExecutorSupportData collectSupportData();

    /**
     * A null listener, or one already registered, is ignored.
     */
    void addRejectionListener(TaskRejectionListener listener);

    boolean removeRejectionListener(TaskRejectionListener listener);
}
