/*
 * Runs closures on a thread pool, either once or on each trigger of a schedule kept by
 * scheduleService. wrapClosure turns a closure into a Task; a one-off Task goes straight to
 * executeTask, while a scheduled one is wrapped by wrapTask into a ScheduleCallback whose trigger
 * stores the deadline on the Task and then calls executeTask. Each submission gets a fresh
 * TaskExecutor bean, so setBeanFactory must have run and executor must be set before anything is
 * queued. A pool rejection is counted, logged with a thread dump limited to one per hour, and
 * reported to listeners before being rethrown. collectSupportData reports pool figures and queued
 * task descriptions, and subclasses supply the logging.
 */
package com.company.product.services.util.task;

import com.company.product.services.authentication.model.AccountInfo;
import com.company.product.services.core.annotations.N;
import com.company.product.services.i18n.LangPlatformComponents;
import com.company.product.services.util.schedule.ScheduleService;
import com.company.product.services.util.schedule.model.Schedule;
import com.company.product.services.util.schedule.model.ScheduleCallback;
import com.company.product.services.util.task.model.AbstractTask;
import com.company.product.services.util.task.model.Task;
import com.company.product.services.util.task.model.TaskClosure;
import com.company.product.services.util.task.model.TaskClosureBase;
import com.company.product.services.util.task.model.TaskClosureWithDeadline;
import com.company.product.services.util.task.model.TaskExecutorSupportData;
import com.company.product.utils.DatetimeUtils;
import com.company.product.utils.LocaleUtils;
import com.company.product.utils.RenderingUtils;
import com.company.product.utils.Utils;
import com.company.product.utils.thread.ThreadUtils;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import org.joda.time.DateTime;
import org.springframework.beans.BeansException;
import org.springframework.beans.factory.BeanFactory;
import org.springframework.beans.factory.BeanFactoryAware;
import org.springframework.beans.factory.annotation.Autowired;

public abstract class AbstractTaskExecutorService implements TaskExecutorService, BeanFactoryAware {
    @Autowired
    protected ScheduleService scheduleService;

    protected BeanFactory beanFactory;

    /**
     * Must be assigned before the first queue call; executeTask submits to it directly, while
     * collectSupportData reads it through getExecutor.
     */
    protected ExecutorService executor;

    /**
     * Rejections over this service's lifetime; only incremented, never reset, and read by
     * getRejectedCount and passed to listeners.
     */
    private final AtomicInteger rejectedTasks = new AtomicInteger(0);
    /**
     * Copy-on-write so notifyRejectionListeners can iterate while other threads add or remove
     * listeners.
     */
    private final List<TaskRejectionListener> rejectionListeners = new CopyOnWriteArrayList<>();

    /**
     * Guards lastThreadDumpTime; a null time means no dump has happened yet, so the first
     * rejection always dumps.
     */
    private final Object LOCK = new Object();
    private static final int THREAD_DUMP_RATE = 1; /* Maximum 1 thread dump per hour */
    private DateTime lastThreadDumpTime;

    @Override
    public TaskFuture queue(String name, AccountInfo accountInfo, TaskClosure closure) {
        // One-off run with a random uuid and no duplicate guard; a RejectedExecutionException from
        // a full pool reaches the caller.
        return executeTask(wrapClosure(name, closure, null, accountInfo, false));
    }

    @Override
    public String queue(String name, AccountInfo accountInfo, Schedule schedule, TaskClosure closure) {
        // The returned id is the task's own id, which wrapClosure takes from the schedule.
        Task task = wrapClosure(name, closure, schedule, accountInfo, false);
        // Duplicates are allowed here, so a trigger may start while the previous run of the same
        // task is still active.
        scheduleService.add(schedule, accountInfo, wrapTask(task));
        return task.getTaskUuid();
    }

    @Override
    public String queueUnique(String name, AccountInfo accountInfo, Schedule schedule, TaskClosure closure) {
        return queueUniqueInternal(name, accountInfo, schedule, closure);
    }

    @Override
    public String queueUnique(String name, AccountInfo accountInfo, Schedule schedule, TaskClosureWithDeadline closure) {
        return queueUniqueInternal(name, accountInfo, schedule, closure);
    }

    private String queueUniqueInternal(String name, AccountInfo accountInfo, Schedule schedule, TaskClosureBase closure) {
        // The busy flag created for this Task is shared by every trigger of the schedule, so a
        // trigger that fires during an active run is skipped.
        Task task = wrapClosure(name, closure, schedule, accountInfo, true);
        scheduleService.add(schedule, accountInfo, wrapTask(task));
        return task.getTaskUuid();
    }

    @Override
    public boolean removeTask(String scheduleUuid) {
        // Keyed by schedule uuid, which is the same id the queue methods return for scheduled
        // tasks.
        return scheduleService.remove(scheduleUuid);
    }

    @Override
    public void removeTasks(List<String> scheduleUuidList) {
        scheduleService.remove(scheduleUuidList);
    }

    @Override
    public Schedule getTaskSchedule(String scheduleUuid) {
        return scheduleService.get(scheduleUuid);
    }

    @Override
    public List<Schedule> getTaskSchedules(List<String> scheduleUuidList) {
        return scheduleService.get(scheduleUuidList);
    }

    private TaskFuture executeTask(Task task) {
        // TaskExecutor is prototype-scoped, so each call gets its own instance and setTask cannot
        // overwrite a task already waiting in the pool.
        TaskExecutor bean = beanFactory.getBean(TaskExecutor.class);
        bean.setTask(task);
        try {
            Future<?> future = executor.submit(bean);
            return new TaskFuture(task.getTaskUuid(), future);
        }
        catch (RejectedExecutionException e) {
            // Incremented before notifying, so listeners receive a total that includes this
            // rejection: the third rejection passes 3.
            int currentRejectedCount = rejectedTasks.incrementAndGet();
            logRejectedTask(task);
            notifyRejectionListeners(task, currentRejectedCount);
            // Rethrown after reporting; one-off callers see it, while scheduled triggers catch and
            // log it in wrapTask.
            throw e;
        }
    }

    @Override
    public synchronized void addRejectionListener(TaskRejectionListener listener) {
        // Null and already-registered (equal) listeners are ignored; synchronized makes the check
        // and the add atomic among concurrent adders.
        if (listener != null) {
            if (!rejectionListeners.contains(listener)) {
                rejectionListeners.add(listener);
            }
        }
    }

    @Override
    public boolean removeRejectionListener(TaskRejectionListener listener) {
        // Returns false if the listener was not registered.
        return rejectionListeners.remove(listener);
    }

    private void notifyRejectionListeners(@N Task task, int rejectedCount) {
        for (TaskRejectionListener listener : rejectionListeners) {
            try {
                listener.onTaskRejected(task, rejectedCount);
            }
            catch(Throwable t) {
                try {
                    logException(t);
                }
                catch(Throwable t1) {
                }
            }
        }
    }

    private void logRejectedTask(@N Task task) {
        try {
            logRejectedTaskInfo(task);
        }
        catch (Throwable t) {
            try {
                logException(t);
            }
            catch (Throwable t2) {
            }
        }

        // Separate try block so a failure while logging the task info still lets the dump happen.
        try {
            boolean doDump = false;
            synchronized (LOCK) {
                // Example: after a dump at time T, a rejection 30 minutes later is not dumped
                // because T plus one hour is still ahead; one 61 minutes later dumps and moves the
                // time forward.
                if (lastThreadDumpTime == null || lastThreadDumpTime.plusHours(THREAD_DUMP_RATE).isBeforeNow()) {
                    lastThreadDumpTime = DateTime.now();
                    doDump = true;
                }
            }

            // The dump runs outside the lock so a slow stack walk does not hold up other rejecting
            // threads at the check.
            if (doDump) {
                logRunningThreads();
            }
        }
        catch (Throwable t) {
            try {
                logException(t);
            }
            catch (Throwable t2) {
            }
        }
    }

    /**
     * Protected so subclasses can change it; here it is only reached through the rate-limited path
     * in logRejectedTask.
     */
    protected void logRunningThreads() {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        try (PrintStream stream = new PrintStream(baos, true)) {
            // Writes the stacks of running threads, filtered by "com.company.product", into the
            // in-memory buffer; the text is logged once the stream is closed.
            ThreadUtils.dumpStackForRunningThreads(stream, "com.company.product",
                    RenderingUtils::prettyDuration,
                    RenderingUtils.prettyDate(DatetimeUtils.getCurrentDatetime(),
                            LocaleUtils.getTimestampFormat9()));
        }
        // toString decodes with the default charset, the same one the PrintStream used to encode.
        logError(baos.toString());
    }

    private void logRejectedTaskInfo(@N Task task) {
        // The task may be null, and each missing piece is replaced by the localized "common.na"
        // text.
        Schedule schedule = task == null ? null : task.getSchedule();
        AccountInfo accountInfo = task == null ? null : task.getAccountInfo();
        String message = LangPlatformComponents.get("services.task.rejected.on.submit",
                task == null ? LangPlatformComponents.get("common.na") : task.getTaskName(),
                schedule == null ? LangPlatformComponents.get("common.na") : schedule.getName(),
                accountInfo == null ? LangPlatformComponents.get("common.na") : accountInfo.getTenantIdentifier(),
                accountInfo == null ? LangPlatformComponents.get("common.na") : accountInfo.getUserId());
        logError(message);
    }

    @Override
    public TaskExecutorSupportData collectSupportData() {
        // Read through getExecutor so an override decides which pool is inspected; anything other
        // than a ThreadPoolExecutor yields an empty report.
        ExecutorService taskExecutor = getExecutor();
        if (taskExecutor instanceof ThreadPoolExecutor threadPool) {
            // Taken from TaskExecutor's static counter, which counts running TaskExecutors from
            // every service instance, not only this pool.
            int activeCount = getRunningCount();
            int rejectedCount = getRejectedCount();
            int poolSize = threadPool.getPoolSize(); // current pool size
            int maxPoolSize = threadPool.getMaximumPoolSize(); // maximum pool size
            int largestPoolSize = threadPool.getLargestPoolSize(); // biggest pool size since creation
            // Each figure is read separately from a live pool, so the values need not agree with
            // each other.
            int queueSize = threadPool.getQueue().size(); // current tasks queue size
            int queueRemainingSize = threadPool.getQueue().remainingCapacity(); // remaining tasks queue capacity
            long completedCount = threadPool.getCompletedTaskCount(); // completed tasks
            long scheduledCount = threadPool.getTaskCount(); // total tasks scheduled

            // current queue info
            List<String> queueInfo = new ArrayList<>();
            try {
                // Walks the live queue; failing to describe one entry is logged and skips it,
                // while a failure of the walk itself adds an error line.
                threadPool.getQueue().forEach(runnable -> {
                    if (runnable instanceof TaskExecutor) {
                        try {
                            queueInfo.add(((TaskExecutor)runnable).getTaskInfo());
                        }
                        catch (Throwable t1) {
                            logException(t1);
                        }
                    }
                    else {
                        // Entries that are not TaskExecutors are listed by class name only.
                        queueInfo.add(runnable.getClass().getCanonicalName());
                    }
                });
            }
            catch(Throwable t) {
                logException(t);
                queueInfo.add(LangPlatformComponents.get("services.task.support.error", Utils.getDescription(t)));
            }

            return new TaskExecutorSupportData(poolSize, maxPoolSize, activeCount, scheduledCount, completedCount,
                    rejectedCount, queueSize, queueRemainingSize, largestPoolSize, queueInfo);
        }

        return TaskExecutorSupportData.newEmpty();
    }

    public int getRunningCount() {
        // Static count, shared by every service instance.
        return TaskExecutor.getRunningCount();
    }

    public int getRejectedCount() {
        return rejectedTasks.get();
    }

    private Task wrapClosure(@N String name, TaskClosureBase closure, @N Schedule schedule,
                             AccountInfo accountInfo, boolean preventDuplicates) {
        // A scheduled task has its schedule's uuid, the id the schedule service keeps it under.
        String uuid = schedule == null ? UUID.randomUUID().toString() : schedule.getUuid();
        // The flag exists only when duplicates are to be prevented; null means every run proceeds.
        AtomicBoolean busy = preventDuplicates ? new AtomicBoolean(false) : null;
        // A null name is replaced by the localized default name.
        String taskName = name == null ? LangPlatformComponents.get("services.task.default.name") : name;
        return new AbstractTask(schedule, accountInfo) {
            @Override
            public String getTaskUuid() {
                return uuid;
            }

            @Override
            public String getTaskName() {
                return taskName;
            }

            @Override
            public AccountInfo getAccountInfo() {
                return accountInfo;
            }

            @Override
            public boolean canRun() {
                // Only an early check by TaskExecutor; the compareAndSet in run is what stops two
                // overlapping runs from both executing the closure.
                return busy == null || !busy.get();
            }

            @Override
            public void run(BeanFactory beanFactory) {
                // The run that loses the compareAndSet returns without running the closure.
                if (busy == null || busy.compareAndSet(false, true)) {
                    try {
                        // A closure of any other TaskClosureBase type runs nothing.
                        if (closure instanceof TaskClosure) {
                            ((TaskClosure)closure).execute(beanFactory);
                        }
                        else if (closure instanceof TaskClosureWithDeadline) {
                            ((TaskClosureWithDeadline)closure).execute(beanFactory, getDeadline());
                        }
                    }
                    finally {
                        // Cleared in finally so a closure that throws does not leave the task busy
                        // forever.
                        if(busy != null) {
                            busy.set(false);
                        }
                    }
                }
            }
        };
    }

    private ScheduleCallback wrapTask(Task task) {
        return new ScheduleCallback() {
            @Override
            public void execute(@N DateTime deadline) {
                // The deadline is stored on the one Task shared by all triggers and read back
                // through getDeadline in run for TaskClosureWithDeadline.
                try {
                    ((AbstractTask)task).setDeadline(deadline);
                    executeTask(task);
                }
                catch(Throwable t) {
                    // Any failure, rejection included, is logged here and not passed back to the
                    // schedule service.
                    logException(t);
                }
            }

            @Override
            public void onNextRunDateDetermined(DateTime nextRunTz) {
                // ignored
            }
        };
    }

    /**
     * Also called from catch blocks that swallow its own failures.
     */
    protected abstract void logException(Throwable t);

    protected abstract void logError(String error);

    @Override
    public void setBeanFactory(BeanFactory beanFactory) throws BeansException {
        // Called by Spring; executeTask depends on it, so it must happen before any task is
        // submitted.
        this.beanFactory = beanFactory;
    }

    protected ExecutorService getExecutor() {
        return executor;
    }
}
