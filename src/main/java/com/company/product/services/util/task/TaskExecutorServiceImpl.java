/*
 * Runs queued tasks on a fixed-size thread pool and reports task failures and errors through the
 * alerter; the pool is stopped when the bean is destroyed.
 */
package com.company.product.services.util.task;

import com.company.product.services.util.logging.Alerter;
import com.company.product.services.util.task.model.TaskClosure;

import jakarta.annotation.PreDestroy;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * The program's task executor service: a bounded pool with a bounded queue, so a full pool rejects.
 */
public class TaskExecutorServiceImpl extends AbstractTaskExecutorService {
    private final Alerter alerter;

    public TaskExecutorServiceImpl(Alerter alerter, int poolSize, int queueSize) {
        this.alerter = alerter;
        // Core and maximum size are equal, so the pool never grows past poolSize, and once
        // queueSize tasks are waiting, new submissions are rejected; the 60-second keep-alive
        // applies only to threads above the core size.
        this.executor = new ThreadPoolExecutor(poolSize, poolSize, 60, TimeUnit.SECONDS, new ArrayBlockingQueue<>(queueSize));
    }

    @Override
    public TaskFuture queue(String name, TaskClosure closure) {
        return queue(name, null, closure);
    }

    @Override
    protected void logException(Throwable t) {
        alerter.error(t);
    }

    @Override
    protected void logError(String error) {
        alerter.error(error);
    }

    @PreDestroy
    public void shutdown() {
        // shutdownNow interrupts running tasks and drops queued ones instead of waiting for them
        // to finish.
        executor.shutdownNow();
    }
}
