/*
 * Pairs the pool's Future with the task's uuid, which is random for one-off tasks.
 */
package com.company.product.services.util.task;

import java.util.concurrent.Future;

public class TaskFuture {
    private String taskUuid;
    private Future<?> future;

    public TaskFuture(String taskUuid, Future<?> future) {
        this.taskUuid = taskUuid;
        this.future = future;
    }

    public String getTaskUuid() {
        return taskUuid;
    }

    public Future<?> getFuture() {
        return future;
    }
}
