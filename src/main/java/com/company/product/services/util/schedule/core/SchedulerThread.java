/*
 * Background thread that waits 10 seconds after starting, then repeatedly calls
 * ScheduleService.doNextRuns on a cycle of about 10 seconds until it is shut down or interrupted.
 */
package com.company.product.services.util.schedule.core;

import com.company.product.services.i18n.keys.I18nKey;
import com.company.product.services.util.schedule.ScheduleService;
import com.company.product.utils.Utils;
import com.company.product.utils.thread.StoppableThread;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class SchedulerThread extends StoppableThread {
    @Autowired
    private ScheduleService scheduleService;

    public SchedulerThread() {
    }

    @Override
    public void run() {

        this.setName("SchedulerThread");

        Utils.sleepPeacefully(10*1000L);

        long startRunTime;
        long endRunTime;
        long waitTime = 0L;
        while (true) {
            startRunTime = System.currentTimeMillis();
            if (isShutdown() || Thread.currentThread().isInterrupted())
                break;

            try {
                scheduleService.doNextRuns();
            } catch (Throwable t) {
                // Any Throwable from a pass is printed and the loop continues, so one failing pass
                // does not stop later passes.
                t.printStackTrace();
            }

            if (isShutdown() || Thread.currentThread().isInterrupted())
                break;

            endRunTime = System.currentTimeMillis();

            try {
                // keep a 10 second cycle, but always pause at least 1 second
                waitTime = 10000l - (endRunTime - startRunTime);
                // Example: a pass taking 3 s sleeps 7 s, while one taking 12 s gives -2000, which
                // is replaced by 1000 ms.
                if (waitTime <= 0) {
                    waitTime = 1000l;
                }
                Thread.sleep(waitTime);
            } catch (InterruptedException e) {
                break;
            }
        }
    }

    protected void onShutdown(Thread thread, Enum reason, I18nKey reasonDescription) {
        // Interrupting the thread ends a pending sleep through the InterruptedException branch,
        // which leaves the loop.
        Utils.interruptPeacefully(thread);
    }

}
