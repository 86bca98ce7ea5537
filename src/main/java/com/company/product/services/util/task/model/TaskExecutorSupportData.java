/*
 * An immutable snapshot of task-executor statistics: pool sizes, active, scheduled, completed and
 * rejected counts, queue size and remaining capacity, and the queued entries as strings. It is
 * filled once through the public constructor, or through newEmpty() when no data is available. It
 * is read through getters and the two string forms.
 */
package com.company.product.services.util.task.model;

import java.util.List;

public class TaskExecutorSupportData {

    private final int poolSize;
    private final int maxPoolSize;

    private final int activeCount;

    /**
     * Scheduled and completed counts are long, unlike the other int counters.
     */
    private final long scheduledCount;
    private final long completedCount;

    private final int rejectedCount;

    private final int queueSize;
    private final int queueRemainingSize;
    private final int largestPoolSize;

    private final List<String> queue;

    /**
     * Values are stored exactly as passed; nothing is checked or derived here.
     */
    public TaskExecutorSupportData(int poolSize, int maxPoolSize, int activeCount, long scheduledCount, long completedCount, int rejectedCount, int queueSize, int queueRemainingSize, int largestPoolSize, List<String> queue) {
        this.poolSize = poolSize;
        this.maxPoolSize = maxPoolSize;
        this.activeCount = activeCount;
        this.scheduledCount = scheduledCount;
        this.completedCount = completedCount;
        this.rejectedCount = rejectedCount;
        this.queueSize = queueSize;
        this.queueRemainingSize = queueRemainingSize;
        this.largestPoolSize = largestPoolSize;
        this.queue = queue;
    }

    /**
     * Private, so callers reach it only through newEmpty().
     */
    private TaskExecutorSupportData() {
        poolSize = -1;
        maxPoolSize = -1;
        activeCount = -1;
        scheduledCount = -1;
        completedCount = -1;
        rejectedCount = -1;
        queueSize = -1;
        queueRemainingSize = -1;
        largestPoolSize = -1;
        queue = null;
    }

    /**
     * Returns a sentinel snapshot in which every counter is -1 and the queue is null. Readers can
     * tell "no data" apart from a real pool, where counts are zero or more.
     */
    public static TaskExecutorSupportData newEmpty() {
        return new TaskExecutorSupportData();
    }

    public int getPoolSize() {
        return poolSize;
    }

    public int getMaxPoolSize() {
        return maxPoolSize;
    }

    public int getActiveCount() {
        return activeCount;
    }

    public long getScheduledCount() {
        return scheduledCount;
    }

    public long getCompletedCount() {
        return completedCount;
    }

    public int getRejectedCount() {
        return rejectedCount;
    }

    public int getQueueSize() {
        return queueSize;
    }

    public int getQueueRemainingSize() {
        return queueRemainingSize;
    }

    public int getLargestPoolSize() {
        return largestPoolSize;
    }

    public List<String> getQueue() {
        return queue;
    }

    @Override
    public String toString() {
        // A multi-line form with one field per line; the queue list is printed under the label
        // taskInfo.
        return "TaskExecutorSupportData" +
                "{" + "\n" +
                "poolSize=" + poolSize + "," + "\n" +
                " maxPoolSize=" + maxPoolSize + "," + "\n" +
                " activeCount=" + activeCount + "," + "\n" +
                " scheduledCount=" + scheduledCount + "," + "\n" +
                " completedCount=" + completedCount + "," + "\n" +
                " rejectedCount=" + rejectedCount + "," + "\n" +
                " queueSize=" + queueSize + "," + "\n" +
                " queueRemainingSize=" + queueRemainingSize + "," + "\n" +
                " largestPoolSize=" + largestPoolSize + "," + "\n" +
                " taskInfo=" + queue +
                "}";
    }

    public String toShortString() {
        // A single-line form with the same counters that leaves out the queue list, so it stays
        // short however many entries are queued.
        return "{poolSize=" + poolSize + ", maxPoolSize=" + maxPoolSize + ", activeCount=" + activeCount + ", scheduledCount=" + scheduledCount + ", completedCount=" + completedCount + ", rejectedCount=" + rejectedCount + ", queueSize=" + queueSize + ", queueRemainingSize=" + queueRemainingSize + ",largestPoolSize=" + largestPoolSize + "}";
    }
}
