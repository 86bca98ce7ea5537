/*
 * Checks the task executor service from the shared program context: one-off tasks on its pool,
 * tasks tied to a schedule that run when the schedule service's doNextRuns() fires, skipping a
 * unique task's run while the previous one is busy, and rejection when pool and queue are full.
 * Task closures append to calls, and waitFor polls that list because the tasks finish on pool
 * threads after the firing call has returned. Tests that queue scheduled tasks remove them, so
 * later firings of the shared schedule service do not run them.
 */
package com.company.product.services.util.task;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.company.product.TestProgram;
import com.company.product.services.authentication.model.AccountInfo;
import com.company.product.services.authentication.runas.RunAsService;
import com.company.product.services.util.logging.CapturingAppender;
import com.company.product.services.util.schedule.ScheduleConstants;
import com.company.product.services.util.schedule.ScheduleService;
import com.company.product.services.util.schedule.model.Schedule;
import com.company.product.services.util.task.model.TaskClosure;
import com.company.product.services.util.task.model.TaskExecutorSupportData;

import java.sql.Time;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.joda.time.DateTime;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * The task executor service of the program's context; scheduled runs are fired through the schedule service.
 */
class TaskExecutorServiceTest {
    private TaskExecutorService tasks;
    private ScheduleService schedules;
    private RunAsService runAs;
    /**
     * Captures lines of the logger named Main; the rejection test searches log.lines for the
     * rejected task's lambda.
     */
    private static final CapturingAppender log = new CapturingAppender("Main");
    private final List<String> calls = new CopyOnWriteArrayList<>();

    @BeforeEach
    void context() throws Exception {
        tasks = TestProgram.context().getBean(TaskExecutorService.class);
        schedules = TestProgram.context().getBean(ScheduleService.class);
        runAs = TestProgram.context().getBean(RunAsService.class);
    }

    /**
     * A schedule whose run is due now: its reference time has just passed.
     */
    private static Schedule dueSoon(String uuid, Time end) throws InterruptedException {
        // The first run is 300 ms ahead, so a test that sleeps 500 ms before doNextRuns finds it
        // due.
        Schedule schedule = Schedule.createDaily(uuid, uuid, new Time(3, 0, 0), end, "UTC", ScheduleConstants.DAY_MASK_ALL,
                DateTime.now().plusMillis(300));
        return schedule;
    }

    /**
     * Polls every 20 ms until calls holds count entries or 10 s pass; it never fails by itself,
     * and the assertion after it does.
     */
    private void waitFor(int count) throws InterruptedException {
        long until = System.currentTimeMillis() + 10_000;
        while (calls.size() < count && System.currentTimeMillis() < until) {
            Thread.sleep(20);
        }
    }

    @Test
    void aOneOffTaskRunsOnThePoolAsTheAccount() throws Exception {
        TaskFuture future = tasks.queue("one-off", new AccountInfo("t2", 8L), beanFactory -> calls.add(
                Thread.currentThread().getName() + " " + runAs.getCurrentAccount().getTenantIdentifier()));
        // Waits at most 10 s for the task, ending in a timeout exception rather than hanging.
        future.getFuture().get(10, TimeUnit.SECONDS);

        assertEquals(1, calls.size());
        assertTrue(calls.get(0).endsWith(" -> one-off t2"), calls.get(0));
        // Without an account the task sees no current account, which is recorded as 'plain null'.
        tasks.queue("no account", beanFactory -> calls.add("plain " + runAs.getCurrentAccount())).getFuture().get(10, TimeUnit.SECONDS);
        assertEquals("plain null", calls.get(1));
    }

    @Test
    void scheduledTasksRunEachTimeTheirScheduleFiresWithTheDeadline() throws Exception {
        String id = tasks.queueUnique("with deadline", null, dueSoon("task-deadline", new Time(23, 59, 59)),
                (beanFactory, deadline) -> calls.add("deadline " + (deadline != null)));
        assertNotNull(tasks.getTaskSchedule(id));
        // The lookup gives a null for the unknown id 'none', so exactly one non-null schedule is
        // counted.
        assertEquals(1, tasks.getTaskSchedules(List.of(id, "none")).stream().filter(s -> s != null).count());

        Thread.sleep(500);
        schedules.doNextRuns();
        waitFor(1);
        assertEquals(List.of("deadline true"), calls);

        // removeTask returns true for a queued id, and its schedule is gone afterwards.
        assertTrue(tasks.removeTask(id));
        assertNull(tasks.getTaskSchedule(id));
    }

    private static Schedule everySecond(String uuid) {
        // Repeats every 1 second, anchored at 00:00:00 UTC.
        return Schedule.createPeriodical(uuid, uuid, ScheduleConstants.EveryType.SECOND, 1, null, null, new Time(0, 0, 0), "UTC");
    }

    private void fireTwice() throws InterruptedException {
        for (int i = 0; i < 2; i++) {
            // Sleeping 1.1 s, longer than the one-second period, makes a run due for each
            // doNextRuns call.
            Thread.sleep(1100);
            schedules.doNextRuns();
        }
    }

    @Test
    void aScheduledTaskRunsEachTimeItsScheduleFires() throws Exception {
        String id = tasks.queue("repeated", null, everySecond("task-repeated"), beanFactory -> calls.add("run"));
        fireTwice();
        waitFor(2);
        // After removal, 300 ms lets a run that had already started finish before the count is
        // taken; the two further firings must then add nothing.
        tasks.removeTasks(List.of(id));
        Thread.sleep(300);
        int runs = calls.size();
        fireTwice();

        assertTrue(runs >= 2, String.valueOf(calls));
        assertEquals(runs, calls.size());
    }

    @Test
    void aUniqueTaskSkipsARunWhileThePreviousIsBusy() throws Exception {
        CountDownLatch release = new CountDownLatch(1);
        // The first run blocks on the latch for up to 10 s, so it is still busy when the second
        // firing comes.
        tasks.queueUnique("unique", null, everySecond("task-unique"), beanFactory -> {
            calls.add("started");
            try {
                release.await(10, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                // Restores the interrupt flag, which await clears when it throws.
                Thread.currentThread().interrupt();
            }
        });
        fireTwice();
        Thread.sleep(300);
        // Removed by its schedule uuid before the latch opens, so no further run can start once
        // the first returns.
        tasks.removeTasks(List.of("task-unique"));
        release.countDown();

        // Only one start: the second firing was skipped rather than queued.
        assertEquals(List.of("started"), calls);
    }

    @Test
    void aFullPoolRejectsCountsAndTellsTheListeners() throws Exception {
        List<Integer> rejected = new ArrayList<>();
        // The listener receives a rejected count at each rejection; here it must be called exactly
        // once.
        TaskRejectionListener listener = (task, count) -> rejected.add(count);
        tasks.addRejectionListener(listener);
        CountDownLatch release = new CountDownLatch(1);
        try {
            // Read before filling, for the maximum pool size and the number of free queue slots.
            TaskExecutorSupportData data = tasks.collectSupportData();
            AtomicInteger started = new AtomicInteger();
            TaskClosure busy = beanFactory -> {
                started.incrementAndGet();
                // Spins with yield until released, keeping its pool thread occupied.
                while (release.getCount() > 0) {
                    Thread.yield();
                }
            };
            // every pool thread is busy before the queue fills, so no idle thread takes from it afterwards
            for (int i = 0; i < data.getMaxPoolSize(); i++) {
                tasks.queue("busy", busy);
            }
            long until = System.currentTimeMillis() + 10_000;
            // Waits up to 10 s until every pool thread has started a task.
            while (started.get() < data.getMaxPoolSize() && System.currentTimeMillis() < until) {
                Thread.sleep(20);
            }
            assertThrows(RejectedExecutionException.class, () -> {
                // i <= remaining queues one task more than there are free slots: with 5 free, i
                // runs 0..5, queues six tasks, and the sixth is rejected.
                for (int i = 0; i <= data.getQueueRemainingSize(); i++) {
                    tasks.queue("busy", busy);
                }
            });
            // The rejection was logged with the rejected task's class, whose name for this lambda
            // contains TaskExecutorServiceTest.lambda$.
            assertTrue(log.lines.stream().anyMatch(line -> line.contains("TaskExecutorServiceTest.lambda$")), String.valueOf(log.lines));

            assertEquals(1, rejected.size());
            TaskExecutorSupportData full = tasks.collectSupportData();
            // The executor's own rejected count equals the count handed to the listener.
            assertEquals(rejected.get(0), full.getRejectedCount());
            // The queue is full: no slots remain, and the queued tasks are listed.
            assertEquals(0, full.getQueueRemainingSize());
            assertTrue(full.getQueue().size() > 0);
        } finally {
            // Releases the spinning tasks and unregisters the listener even if an assertion
            // failed; removal returns true because the listener was registered.
            release.countDown();
            assertTrue(tasks.removeRejectionListener(listener));
        }
    }
}
