/*
 * Checks the schedule service from the shared program context by adding schedules whose callback
 * records each run and each announced next run date as a string in calls. A test then moves a
 * stored schedule's next run by hand and calls doNextRuns() to fire whatever is due. The tests
 * cover firing and re-announcing, run-once removal, skipping a run that is minutes overdue, copies
 * returned by get, enabling and disabling, and keeping tenants apart. Each test removes what it
 * added, because the service is shared between tests.
 */
package com.company.product.services.util.schedule.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.company.product.TestProgram;
import com.company.product.services.authentication.model.AccountInfo;
import com.company.product.services.authentication.runas.RunAsService;
import com.company.product.services.util.schedule.ScheduleConstants;
import com.company.product.services.util.schedule.model.Schedule;
import com.company.product.services.util.schedule.model.ScheduleCallback;
import com.company.product.services.util.schedule.model.ScheduleMetadata;

import java.sql.Time;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.joda.time.DateTime;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * The schedule service of the program's context; due runs are fired by calling doNextRuns() as the scheduler thread does.
 */
class ScheduleServiceTest {
    private ScheduleServiceImpl schedules;
    private RunAsService runAs;
    /**
     * A copy-on-write list, so records appended inside callbacks can be read by the test without
     * extra locking.
     */
    private final List<String> calls = new CopyOnWriteArrayList<>();

    @BeforeEach
    void context() throws Exception {
        schedules = TestProgram.context().getBean(ScheduleServiceImpl.class);
        runAs = TestProgram.context().getBean(RunAsService.class);
    }

    /**
     * Builds a callback that appends '<name> run', with ' as <tenant>' added when a run-as account
     * is current. When the service reports the next run date, it appends '<name> next <millis>',
     * or '<name> next null' if there is none; the tests assert on these strings.
     */
    private ScheduleCallback recording(String name) {
        return new ScheduleCallback() {
            @Override
            public void execute(DateTime deadline) {
                AccountInfo account = runAs.getCurrentAccount();
                calls.add(name + " run" + (account == null ? "" : " as " + account.getTenantIdentifier()));
            }

            @Override
            public void onNextRunDateDetermined(DateTime nextRunDate) {
                calls.add(name + " next " + (nextRunDate == null ? null : nextRunDate.getMillis()));
            }
        };
    }

    private static Schedule dailyAt(String uuid, DateTime referenceTime) {
        // Daily at 03:00 UTC on every day with no end time; the reference time becomes the first
        // next run, as the first test shows by getting exactly that millisecond back from add.
        return Schedule.createDaily(uuid, uuid, new Time(3, 0, 0), null, "UTC", ScheduleConstants.DAY_MASK_ALL, referenceTime);
    }

    /**
     * Makes a stored schedule due at the given time, as if its next run had been calculated so.
     */
    private void dueAt(String tenant, String uuid, DateTime when) {
        // Holds the service's own LOCK so the change cannot interleave with doNextRuns or add; a
        // null tenant addresses the holder of schedules added without an account.
        synchronized (schedules.LOCK) {
            ScheduleMetadata metadata = schedules.getScheduleHolder(tenant).getUuidToSchedule().get(uuid);
            metadata.setNextRunTz(when);
        }
    }

    @Test
    void aScheduleIsFiredAtItsTimeAndItsNextRunIsAnnounced() throws Exception {
        DateTime soon = DateTime.now().plusSeconds(1);
        schedules.add(dailyAt("fire", soon), null, recording("fire"));
        // add announces the first next run at once, equal to the reference time.
        assertEquals(List.of("fire next " + soon.getMillis()), calls);

        Thread.sleep(1500);
        // After 1.5 s the run set one second ahead is due, but only slightly overdue, so it fires
        // rather than being skipped.
        schedules.doNextRuns();

        // Index 0 is the announcement from add, index 1 the next run computed while firing and
        // index 2 the run itself, so the next date is announced before execute.
        assertEquals("fire run", calls.get(2));
        assertTrue(calls.get(1).startsWith("fire next "));
        // substring(10) cuts the 10 characters of 'fire next ', leaving the millis.
        assertTrue(Long.parseLong(calls.get(1).substring(10)) > soon.getMillis());
        // remove reports whether a schedule was there: true once, then false.
        assertTrue(schedules.remove("fire"));
        assertFalse(schedules.remove("fire"));
    }

    @Test
    void runOnceRemovesItselfAndAMissedRunIsSkippedAndCounted() {
        schedules.add(dailyAt("once", DateTime.now().plusHours(1)).setRunOnce(true), null, recording("once"));
        schedules.add(dailyAt("late", DateTime.now().plusHours(1)), null, recording("late"));
        calls.clear();
        // One second overdue still runs, while the next line makes 'late' five minutes overdue so
        // that it is skipped instead.
        dueAt(null, "once", DateTime.now().minusSeconds(1));
        dueAt(null, "late", DateTime.now().minusMinutes(5));

        schedules.doNextRuns();

        assertTrue(calls.contains("once run"));
        // A run-once schedule announces a null next date and is gone from the service afterwards.
        assertTrue(calls.contains("once next null"));
        assertNull(schedules.get("once"));
        assertFalse(calls.contains("late run"));
        ScheduleMetadata late = schedules.getScheduleHolder().getUuidToSchedule().get("late");
        // The missed run is counted once, and its next run is moved into the future instead of
        // being executed.
        assertEquals(1, late.getSkipCount().get());
        assertTrue(late.getNextRunTz().isAfterNow());
        schedules.remove("late");
    }

    @Test
    void getGivesACopyAndDisabledSchedulesDoNotRun() {
        schedules.add(dailyAt("job-1", DateTime.now().plusHours(1)), null, recording("one"));
        schedules.add(dailyAt("job-2", DateTime.now().plusHours(1)), null, recording("two"));
        // get returns a copy: renaming it leaves the stored schedule's name as it was.
        schedules.get("job-1").setName("changed");
        assertEquals("job-1", schedules.get("job-1").getName());
        // Both schedules are counted for the argument job-.
        assertEquals(2, schedules.getJobScheduleInQueueCount("job-"));

        schedules.disable(List.of("job-1"));
        calls.clear();
        dueAt(null, "job-1", DateTime.now().minusSeconds(1));
        dueAt(null, "job-2", DateTime.now().minusSeconds(1));
        schedules.doNextRuns();
        // Filtering on the 'run' suffix drops the 'next' records, so only executions are compared.
        assertEquals(List.of("two run"), calls.stream().filter(c -> c.endsWith("run")).toList());

        // After disableAll, enabling job-2 by uuid lets only it run, while job-1 stays disabled.
        schedules.disableAll();
        calls.clear();
        dueAt(null, "job-2", DateTime.now().minusSeconds(1));
        schedules.enable(List.of("job-2"));
        schedules.doNextRuns();
        assertEquals(List.of("two run"), calls.stream().filter(c -> c.endsWith("run")).toList());
        // enableAll first, so the shared service is left with nothing disabled.
        schedules.enableAll();
        schedules.remove(List.of("job-1", "job-2"));
        assertEquals(0, schedules.getJobScheduleInQueueCount("job-"));
    }

    @Test
    void tenantsAreKeptApartAndRunAsTheirAccount() {
        AccountInfo tenant = new AccountInfo("t1", 5L);
        schedules.add(dailyAt("tenant-job", DateTime.now().plusHours(1)), tenant, recording("tenant"));

        // Outside any run-as account, the tenant's schedule is not found.
        assertNull(schedules.get("tenant-job"));
        Schedule[] seen = new Schedule[1];
        // A one-element array lets the lambda hand the result back, since a local it captures must
        // be effectively final.
        runAs.runAsNoException(() -> seen[0] = schedules.get("tenant-job"), tenant);
        assertNotNull(seen[0]);

        calls.clear();
        dueAt("t1", "tenant-job", DateTime.now().minusSeconds(1));
        schedules.doNextRuns();
        // The callback ran with the tenant's account current.
        assertTrue(calls.contains("tenant run as t1"));
        // Removal also has to run as the tenant, where the schedule is visible.
        runAs.runAsNoException(() -> schedules.remove("tenant-job"), tenant);
    }
}
