/*
 * Tests the ScheduleCalculationService bean from the test program's context, with every schedule
 * and time in Europe/Prague. It checks next run dates for daily, every-N-weeks, periodic, monthly
 * and yearly schedules, including the spring DST gap. It also checks deadlines from end times, run
 * lists over a range, conflict detection, rejection of invalid schedules and schedule-string round
 * trips. The bean is fetched once into a static field before any test runs.
 */
package com.company.product.services.util.schedule.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.company.product.TestProgram;
import com.company.product.services.util.schedule.ScheduleConstants;
import com.company.product.services.util.schedule.ScheduleConstants.EveryType;
import com.company.product.services.util.schedule.ScheduleConstants.FIRST_DAY_OF_WEEK;
import com.company.product.services.util.schedule.ScheduleConstants.MonthlyEveryType;
import com.company.product.services.util.schedule.model.Schedule;
import com.company.product.services.util.schedule.util.ScheduleUtils;

import java.sql.Time;
import java.util.List;

import org.joda.time.DateTime;
import org.joda.time.DateTimeUtils;
import org.joda.time.DateTimeZone;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The ScheduleCalculationService bean of the program's context.
 */
class ScheduleCalculationTest {
    private static final String PRAGUE = "Europe/Prague";
    /**
     * Prague moves its clocks forward on 31 March 2024, which the DST test relies on.
     */
    private static final DateTimeZone ZONE = DateTimeZone.forID(PRAGUE);
    private static ScheduleCalculationService calculation;

    @BeforeAll
    static void context() throws Exception {
        calculation = TestProgram.context().getBean(ScheduleCalculationService.class);
    }

    /**
     * Expected times are built in the same zone the schedules use, since Joda DateTime equality
     * compares the zone as well as the instant.
     */
    private static DateTime at(int year, int month, int day, int hour, int minute) {
        return new DateTime(year, month, day, hour, minute, ZONE);
    }

    /**
     * Builds a daily schedule with a start time and day mask, with no end time and a null last
     * argument.
     */
    private static Schedule daily(int hour, int minute, int days) {
        return Schedule.createDaily("d", new Time(hour, minute, 0), null, PRAGUE, days, null);
    }

    @Test
    void dailyRunsOnTheChosenDaysEveryNWeeksAndAcrossTheDstChange() {
        // Friday 29 March 2024, 11:00: the next weekday run is Monday
        assertEquals(at(2024, 4, 1, 10, 0), calculation.getNextRunDate(daily(10, 0, ScheduleConstants.DAY_MASK_WEEKDAYS), at(2024, 3, 29, 11, 0), null));
        // With every day allowed, the next run after Friday 11:00 is Saturday 30 March at 10:00.
        assertEquals(at(2024, 3, 30, 10, 0), calculation.getNextRunDate(daily(10, 0, ScheduleConstants.DAY_MASK_ALL), at(2024, 3, 29, 11, 0), null));
        // 02:30 does not exist on 31 March 2024 in Prague: the run moves out of the gap
        assertEquals(at(2024, 3, 31, 3, 30), calculation.getNextRunDate(daily(2, 30, ScheduleConstants.DAY_MASK_ALL), at(2024, 3, 30, 12, 0), null));
        // Mondays only with an every of 2. The last run, Monday 1 April 9:00, is passed as the
        // third argument, so 8 April is skipped and the next run is 15 April.
        Schedule everyTwoWeeks = Schedule.createDaily("w", "w", new Time(9, 0, 0), null, PRAGUE, ScheduleConstants.DAY_MASK.MON.getValue(), null, null, 2);
        assertEquals(at(2024, 4, 15, 9, 0), calculation.getNextRunDate(everyTwoWeeks, at(2024, 4, 2, 12, 0), at(2024, 4, 1, 9, 0)));
    }

    @Test
    void periodicMonthlyAndYearlyRuns() {
        Schedule quarterHour = Schedule.createPeriodical("p", "p", EveryType.MINUTE, 15, null, null, new Time(0, 0, 0), PRAGUE);
        // Slots every 15 minutes from 00:00, so from 10:07 the next is 10:15.
        assertEquals(at(2024, 4, 2, 10, 15), calculation.getNextRunDate(quarterHour, at(2024, 4, 2, 10, 7), null));
        Schedule twoHours = Schedule.createPeriodical("h", "h", EveryType.HOUR, 2, null, null, new Time(0, 0, 0), PRAGUE);
        // Slots every two hours from midnight fall on even hours, so from 10:07 the next is 12:00.
        assertEquals(at(2024, 4, 2, 12, 0), calculation.getNextRunDate(twoHours, at(2024, 4, 2, 10, 7), null));

        Schedule fifteenth = Schedule.createMonthlyScheduleRetention("m", "m", new Time(8, 0, 0), null, PRAGUE,
                ScheduleConstants.DAY_MASK_ALL, null, null, 1, null, 1, 15, 0, MonthlyEveryType.DAY);
        // Monthly on day 15: 15 April has passed by 20 April, so the next run is 15 May.
        assertEquals(at(2024, 5, 15, 8, 0), calculation.getNextRunDate(fifteenth, at(2024, 4, 20, 12, 0), null));
        Schedule lastFriday = Schedule.createMonthlyScheduleRetention("l", "l", new Time(8, 0, 0), null, PRAGUE,
                ScheduleConstants.DAY_MASK_ALL, null, null, 1, null, 5, 1, 0, MonthlyEveryType.LAST);
        // A LAST schedule whose expected run is 26 April 2024, the last Friday of that month.
        assertEquals(at(2024, 4, 26, 8, 0), calculation.getNextRunDate(lastFriday, at(2024, 4, 2, 12, 0), null));
        Schedule yearly = Schedule.createMonthlyScheduleRetention("y", "y", new Time(8, 0, 0), null, PRAGUE,
                ScheduleConstants.DAY_MASK_ALL, null, null, 1, null, 1, 15, 6, MonthlyEveryType.DAY).setType(ScheduleConstants.ScheduleType.YEARLY);
        // With the type set to YEARLY and month 6, 15 June 2024 has passed by 2 July, so the next
        // run is 15 June 2025.
        assertEquals(at(2025, 6, 15, 8, 0), calculation.getNextRunDate(yearly, at(2024, 7, 2, 12, 0), null));
    }

    @Test
    void deadlinesRunDatesAndConflicts() {
        Schedule withEnd = Schedule.createDaily("e", new Time(10, 0, 0), new Time(12, 0, 0), PRAGUE, ScheduleConstants.DAY_MASK_ALL, null);
        // The end time gives a deadline of 12:00 the same day for a run starting at 11:00. A start
        // at 13:00 is past the end, so the deadline moves to 12:00 the next day.
        assertEquals(at(2024, 4, 2, 12, 0), calculation.getDeadline(at(2024, 4, 2, 11, 0), withEnd));
        assertEquals(at(2024, 4, 3, 12, 0), calculation.getDeadline(at(2024, 4, 2, 13, 0), withEnd));
        // Without an end time there is no deadline.
        assertNull(calculation.getDeadline(at(2024, 4, 2, 13, 0), daily(10, 0, ScheduleConstants.DAY_MASK_ALL)));

        // Monday 1 to Monday 8 April gives five weekday runs; 8 April at 10:00 falls after the
        // range's end at 00:00.
        List<DateTime> runs = calculation.getRunDateTimes(daily(10, 0, ScheduleConstants.DAY_MASK_WEEKDAYS),
                at(2024, 4, 1, 0, 0), at(2024, 4, 8, 0, 0), FIRST_DAY_OF_WEEK.MONDAY);
        assertEquals(List.of(at(2024, 4, 1, 10, 0), at(2024, 4, 2, 10, 0), at(2024, 4, 3, 10, 0), at(2024, 4, 4, 10, 0),
                at(2024, 4, 5, 10, 0)), runs);

        // With the window argument 10, runs 5 minutes apart conflict, while runs an hour apart do
        // not.
        assertTrue(calculation.hasScheduleConflicts(daily(10, 0, 127), daily(10, 5, 127), 10, FIRST_DAY_OF_WEEK.MONDAY));
        assertFalse(calculation.hasScheduleConflicts(daily(10, 0, 127), daily(11, 0, 127), 10, FIRST_DAY_OF_WEEK.MONDAY));
    }

    @Test
    void monthlyConflictsKeepTheEveryPhaseAndTheEffectiveMonth() {
        // The Joda clock is fixed to 10 December 2024, which sets where the every-other-month
        // phase starts. The finally block restores the system clock so later tests see real time.
        DateTimeUtils.setCurrentMillisFixed(at(2024, 12, 10, 12, 0).getMillis());
        try {
            Schedule everyOtherMonth = Schedule.createMonthlyScheduleRetention("o", "o", new Time(8, 5, 0), null, PRAGUE,
                    ScheduleConstants.DAY_MASK_ALL, null, null, 2, null, 1, 15, 0, MonthlyEveryType.DAY);
            // one week of daily runs a year: in January (off the phase that starts in December) and in February
            Schedule januaryWeek = Schedule.createDaily("j", "j", new Time(8, 0, 0), null, PRAGUE, 127, null, at(2025, 1, 13, 0, 0), 52);
            // The week of 10 to 16 February contains 15 February. Its 8:00 runs fall within the
            // window of the monthly 8:05 run, so they conflict.
            Schedule februaryWeek = Schedule.createDaily("f", "f", new Time(8, 0, 0), null, PRAGUE, 127, null, at(2025, 2, 10, 0, 0), 52);
            assertFalse(calculation.hasScheduleConflicts(januaryWeek, everyOtherMonth, 10, FIRST_DAY_OF_WEEK.MONDAY));
            assertTrue(calculation.hasScheduleConflicts(februaryWeek, everyOtherMonth, 10, FIRST_DAY_OF_WEEK.MONDAY));

            // This monthly schedule only takes effect from 1 February 2025, yet a plain daily 8:00
            // schedule still conflicts with its 8:05 runs on the 15th.
            Schedule fromFebruary = Schedule.createMonthlyScheduleRetention("e", "e", new Time(8, 5, 0), null, PRAGUE,
                    ScheduleConstants.DAY_MASK_ALL, null, at(2025, 2, 1, 0, 0), 1, null, 1, 15, 0, MonthlyEveryType.DAY);
            assertTrue(calculation.hasScheduleConflicts(daily(8, 0, 127), fromFebruary, 10, FIRST_DAY_OF_WEEK.MONDAY));
        } finally {
            DateTimeUtils.setCurrentMillisSystem();
        }
    }

    @Test
    void invalidSchedulesThrow() {
        // An interval of 0 is accepted when the schedule is built and rejected only when a run
        // date is calculated.
        Schedule everyZero = Schedule.createPeriodical("z", "z", EveryType.MINUTE, 0, null, null, new Time(0, 0, 0), PRAGUE);
        assertThrows(InvalidScheduleException.class, () -> calculation.getNextRunDate(everyZero, at(2024, 4, 2, 10, 0), null));
        // A TRIGGER-type schedule has no next run date to calculate, so asking for one throws.
        Schedule trigger = daily(10, 0, 127).setType(ScheduleConstants.ScheduleType.TRIGGER);
        assertThrows(InvalidScheduleException.class, () -> calculation.getNextRunDate(trigger, at(2024, 4, 2, 10, 0), null));
    }

    @Test
    void scheduleStringsRoundTrip() {
        Schedule monthly = Schedule.createMonthlyScheduleRetention("l", "l", new Time(8, 0, 0), null, PRAGUE,
                ScheduleConstants.DAY_MASK_ALL, at(2024, 3, 29, 8, 0), null, 1, null, 5, 1, 0, MonthlyEveryType.LAST);
        // Writing to a schedule string and reading it back must give an equal schedule that keeps
        // the reference time.
        Schedule read = ScheduleUtils.fromScheduleString(ScheduleUtils.toScheduleString(monthly));
        assertEquals(monthly, read);
        assertEquals(at(2024, 3, 29, 8, 0), read.getReferenceTime());

        Schedule everyTwoWeeks = Schedule.createDaily("w", "w", new Time(9, 0, 0), new Time(17, 0, 0), PRAGUE, 1, null, null, 2);
        String daily = ScheduleUtils.toDailyScheduleString(everyTwoWeeks);
        // The daily string holds start time, zone, day mask, end time and every, separated by
        // semicolons.
        assertEquals("09:00:00;Europe/Prague;1;17:00:00;2", daily);
        Schedule parsed = ScheduleUtils.fromDailyScheduleString(daily);
        assertEquals(new Time(17, 0, 0), parsed.getEndTime());
        assertEquals(2, parsed.getEvery());
        // Normalizing swaps the zone alias US/Eastern for America/New_York; this input has four
        // fields and no end time.
        assertEquals("10:00:00;America/New_York;31;1", ScheduleUtils.normalizeDailyScheduleString("10:00:00;US/Eastern;31;1"));
        // A JSON schedule string whose version field is 2 is not accepted and throws.
        assertThrows(RuntimeException.class, () -> ScheduleUtils.fromScheduleString("{\"version\":2}"));
    }
}
