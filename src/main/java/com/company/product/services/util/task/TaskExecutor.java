/*
 * Runnable prototype bean that carries one Task into the thread pool. setTask must be called
 * before submission; run then checks canRun, appends the task name to the thread name, and runs
 * the task under its account through runAsService before restoring the name. A static counter
 * tracks how many executors are running across the JVM, and getTaskInfo describes the task for
 * support reports.
 */
package com.company.product.services.util.task;

import com.company.product.services.authentication.model.AccountInfo;
import com.company.product.services.authentication.runas.RunAsService;
import com.company.product.services.i18n.Lang;
import com.company.product.services.i18n.LangPlatformComponents;
import com.company.product.services.util.schedule.model.Schedule;
import com.company.product.services.util.task.model.Task;

import java.util.concurrent.atomic.AtomicInteger;

import org.springframework.beans.BeansException;
import org.springframework.beans.factory.BeanFactory;
import org.springframework.beans.factory.BeanFactoryAware;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component
@Scope("prototype")
public class TaskExecutor implements Runnable, BeanFactoryAware {
    @Autowired
    private RunAsService runAsService;

    private BeanFactory beanFactory;

    /**
     * Volatile because it is set on the submitting thread and read on the pool thread and by
     * collectSupportData.
     */
    private volatile Task task;

    private static final AtomicInteger runningCount = new AtomicInteger(0);

    @Override
    public void run() {
        // Incremented before canRun, so a run that is skipped still counts while it checks.
        runningCount.incrementAndGet();
        String previousThreadName = null;
        try {
            if (task.canRun()) {
                if(task.getTaskName() != null) {
                    // Example: thread "pool-1-thread-3" running "Report" becomes "pool-1-thread-3
                    // -> Report".
                    previousThreadName = Thread.currentThread().getName();
                    Thread.currentThread().setName(previousThreadName + " -> " + task.getTaskName());
                }
                runAsService.runAsNoException(() -> task.run(beanFactory), task.getAccountInfo());
            }
        }
        finally {
            // Decremented in finally so the count stays balanced even when the task throws.
            runningCount.decrementAndGet();
            // The name is only restored when it was changed, as marked by a non-null previous
            // name.
            if(previousThreadName != null) {
                try {
                    Thread.currentThread().setName(previousThreadName);
                }
                catch (Throwable t) {
                    // A failed restore is printed, not rethrown, so it cannot mask the task's own
                    // exception.
                    t.printStackTrace();
                }
            }
        }
    }

    public static int getRunningCount() {
        return runningCount.get();
    }

    public void setTask(Task task) {
        this.task = task;
    }

    public String getTaskInfo() {
        // Local copy so the null check and the reads below use the same Task even if setTask runs
        // concurrently.
        Task thisTask = task;
        String description = "";
        if(thisTask != null) {
            AccountInfo accountInfo = thisTask.getAccountInfo();
            Schedule schedule = thisTask.getSchedule();
            description = LangPlatformComponents.get("services.task.description", thisTask.getTaskName(),
                    accountInfo == null ? LangPlatformComponents.get("common.na") : accountInfo.toString(),
                    schedule == null ? LangPlatformComponents.get("common.na") : schedule.toString(),
                    thisTask.getDeadline() == null ? LangPlatformComponents.get("common.na") : thisTask.getDeadline());
        }
        else {
            description = Lang.get("services.task.no.description");
        }
        return description;
    }

    @Override
    public void setBeanFactory(BeanFactory beanFactory) throws BeansException {
        // This factory is the one passed to task.run.
        this.beanFactory = beanFactory;
    }
}
