package com.company.product.services.util.schedule.core;

import com.company.product.services.core.annotations.N;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.i18n.LangPlatformComponents;
import com.company.product.services.util.logging.Alerter;
import com.company.product.services.util.schedule.ScheduleConstants;
import com.company.product.services.util.schedule.ScheduleConstants.EveryType;
import com.company.product.services.util.schedule.ScheduleConstants.FIRST_DAY_OF_WEEK;
import com.company.product.services.util.schedule.ScheduleConstants.MonthlyEveryType;
import com.company.product.services.util.schedule.ScheduleConstants.ScheduleType;
import com.company.product.services.util.schedule.model.Schedule;
import com.company.product.utils.DatetimeUtils;

import java.sql.Time;
import java.time.YearMonth;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.Days;
import org.joda.time.Interval;
import org.joda.time.LocalDate;
import org.joda.time.LocalDateTime;
import org.joda.time.LocalTime;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

@Service
public class ScheduleCalculationService {
	@Autowired
	@Qualifier("AlerterMain")
	Alerter alerter;

	
	private static final int MAX_CALCULATION_RUNS_ALL_DAYS_COUNT = 100;
	private static final int MAX_CALCULATION_RUNS_PER_DAY_COUNT = 30;
	private static final int MAX_WEEK_OFFSET_WEEKS = 53;
	private static final int DAY_PER_WEEK = 7;
	/**
	 * How many calendar days before a day to look back for a sub-daily window
	 * that wraps through midnight and may still be open.
	 */
	private static final int SUB_DAILY_WINDOW_LOOKBACK_DAYS = 2;

	/**
	 * Calculates the deadline at the schedule's end time.
	 * 
	 * @param referenceTime     - typically now; alternatively the date/time
	 *                          when the operation starts.
	 * @param schedule
	 * @return the next end time of the schedule after referenceTime (today or the next day),
	 * null: no end time defined
	 */
	public DateTime getDeadline(DateTime referenceTime,  Schedule schedule) {
		if (schedule.getEndTime() == null)
			return null;
		DateTimeZone tz = DatetimeUtils.toDateTimeZone(schedule.resolveTimezone());
		Time endTime = schedule.getEndTime();
		LocalDateTime now = referenceTime.toDateTime(tz).toLocalDateTime();
		// End time is first placed on the reference day in the schedule's timezone.
		LocalDateTime end = now.withTime(endTime.getHours(), endTime.getMinutes(), endTime.getSeconds(), 0);
		end = moveOutOfGap(end, tz);
		// An end equal to now counts as passed, so the deadline is always strictly after the
		// reference.
		boolean endBeforeNow = !end.isAfter(now);
		if (endBeforeNow) {
			end = end.plusDays(1);
			// The next day's end can fall into a DST gap of its own, so it is shifted again.
			end = moveOutOfGap(end, tz);
		}
		return end.toDateTime(tz);
	}

	/**
	 * Get a list of run dates of the {@code Schedule} within {@code firstDayTz} (inclusive) 
	 * and {@code lastDayTz} (exclusive). <br>
	 * - for daily/weekly, periodical and monthly/yearly schedules, it returns the calculated run date/times; <br>
	 * - for trigger schedules, it returns an empty collection; <br>
	 * - schedules without any day set (daily/weekly, or periodical with every type other than DAY) 
	 * and schedules with an unusable every value return an empty collection. <br>
	 * At most 100 run dates are returned; periodical schedules skip to the next day after 30 runs in a day.
	 *
	 * @param schedule 		the {@code Schedule}
	 * @param firstDayTz 		the start of the range
	 * @param lastDayTz 		the end of the range
	 * @param firstDayOfWeek 		the {@code ScheduleConstants#FIRST_DAY_OF_WEEK}
	 * @return a list of dateTime that are valid in {@code Schedule}
	 * @throws InvalidScheduleException 
	 */
	public List<DateTime> getRunDateTimes(Schedule schedule, DateTime firstDayTz, DateTime lastDayTz, ScheduleConstants.FIRST_DAY_OF_WEEK firstDayOfWeek) {
		Interval validInterval = new Interval(firstDayTz, lastDayTz);
		if (schedule.isTrigger()) {
			// then no scheduled run will ever be run:
			return Collections.<DateTime>emptyList(); 
		}
		else if (schedule.getOn() == 0 && (schedule.isDailyWeekly() || (schedule.isPeriodic() && !EveryType.DAY.equals(schedule.getEveryType()))) ){
			// then no scheduled run will ever be run:
			return Collections.<DateTime>emptyList(); 
		}
		else if (!isEveryUsable(schedule)) {
			// refuse to run anything and only alert
			alerter.warn(LangPlatformComponents.get("services.schedule.log.every.out.of.range", schedule.getName(), String.valueOf(schedule.getEvery()), ScheduleConstants.MIN_EVERY));
			return Collections.<DateTime>emptyList();
		}

		DateTime targetTz = schedule.getReferenceTime();
		DateTime currentDayTz = firstDayTz;
		// for effective date
		if (schedule.getEffectiveDate() != null){
			// An effective date inside the range restarts the calculation there and drops the
			// reference time, so the phase starts fresh from the effective date.
			if ( schedule.getEffectiveDate().isAfter(firstDayTz) && schedule.getEffectiveDate().isBefore(lastDayTz)){
				currentDayTz = schedule.getEffectiveDate();
				targetTz = null;
			}
			else if (schedule.getEffectiveDate().isAfter(lastDayTz)){
				return Collections.<DateTime>emptyList();
			}
		}

		List<DateTime> runDateList = new ArrayList<>(MAX_CALCULATION_RUNS_ALL_DAYS_COUNT);
		// the weekly phase origin is resolved once for the whole loop
		LocalDate dailyPhaseOrigin = schedule.isDailyWeekly()
				? resolvePhaseOrigin(schedule, currentDayTz, targetTz, true) : null;

		int runCountInDay = 0;
		DateTime previousRunDate = null;
		// calculate run date list by loop according to the day mask, interval 
		while (true) {
			if (schedule.isDailyWeekly()) {
				targetTz = getDailyNextRun(schedule, currentDayTz, targetTz, firstDayOfWeek, dailyPhaseOrigin);
			} else if (schedule.isPeriodic()) {
				targetTz = getPeriodicalNextRun(schedule, currentDayTz, targetTz);
			} else if (schedule.isMonthlyYearly()) {
				targetTz = getMonthlyYearlyNextRun(schedule, currentDayTz, targetTz);
			} else {
				throw new InvalidScheduleException(LangPlatformComponents.get("services.schedule.unsupported",schedule.getType(), schedule.getName()));
			}

			// limit the range
			if (!validInterval.contains(targetTz))
				break;
			
			// count runs per day
			if (previousRunDate == null || !DatetimeUtils.isSameDay(previousRunDate, targetTz)){
				runCountInDay = 0;
				previousRunDate = targetTz;
			}
			runCountInDay++;
			runDateList.add(targetTz);

			// limit the max count
			if (runDateList.size() == MAX_CALCULATION_RUNS_ALL_DAYS_COUNT)
				break;
			
			if (!schedule.isPeriodic()){
				// move the run date to next start time
				if (targetTz.isAfter(currentDayTz.plusDays(1))){
					currentDayTz = targetTz.withTime(firstDayTz.getHourOfDay(), firstDayTz.getMinuteOfHour(), firstDayTz.getSecondOfMinute(), 0);
				}
				else{
					currentDayTz = currentDayTz.plusDays(1);
				}
			}
			else{
				// move the run date to next start time
				currentDayTz = getPlusDateOfPeriodicSchedule(schedule, targetTz);
				// if there are 30 or more run dates per day, move to next day
				if (runCountInDay >= MAX_CALCULATION_RUNS_PER_DAY_COUNT){
					// After 30 runs on one day, whole intervals are skipped until the next day,
					// which bounds sub-daily output per day.
					while (DatetimeUtils.isSameDay(currentDayTz, targetTz)) {
						currentDayTz = getPlusDateOfPeriodicSchedule(schedule, currentDayTz);
					}
				}
			}
		}

		return runDateList;
	}

	private DateTime getPlusDateOfPeriodicSchedule(Schedule schedule, DateTime dateTz) {
		DateTime plusDateTz;
		// Only SECOND, MINUTE, HOUR and DAY advance; any other every type throws.
		switch (schedule.getEveryType()) 
		{
		    case SECOND: 
		        plusDateTz = dateTz.plusSeconds(schedule.getEvery());
		        break;
		    case MINUTE: 
		    	plusDateTz = dateTz.plusMinutes(schedule.getEvery());
		        break;
		    case HOUR: 
		    	plusDateTz = dateTz.plusHours(schedule.getEvery());
		        break;
		    case DAY: 
		    	plusDateTz = dateTz.plusDays(schedule.getEvery());
		        break;
		    default: 
				throw new InvalidScheduleException(LangPlatformComponents.get("services.schedule.every.unsupported",schedule.getEveryType(), schedule.getName()));
		}
		return plusDateTz;
	}

	/**
	 * Calculates next run date/time of the provided schedule and first days 
	 * of week set to Monday by default.
	 * 
	 * @param schedule
	 * @param nowTz
	 * @param referenceTimeTz
	 * @return
	 * @throws InvalidScheduleException
	 */
	public DateTime getNextRunDate(Schedule schedule, DateTime nowTz, @N DateTime referenceTimeTz) throws InvalidScheduleException{
		return getNextRunDate(schedule, nowTz, referenceTimeTz, ScheduleConstants.FIRST_DAY_OF_WEEK.MONDAY);
	}

	/**
	 * Returns next run for all schedules. 
	 * <br>If the schedule's effective date is after {@code nowTz}, the calculation starts 
	 * from the effective date.
	 * <br><br>
	 * {@code referenceTimeTz} refers to a run date of the schedule; the next run 
	 * must be after it. <br>
	 * The result will be returned in the timezone set by/for the schedule.
	 * 
	 * @param schedule
	 * @param nowTz - current time
	 * @param referenceTimeTz - optional nullable date. 
	 * @param firstDayOfWeek how the week is configured
	 * @return next run date time
	 * @throws InvalidScheduleException
	 */
	public DateTime getNextRunDate(Schedule schedule, DateTime nowTz, @N DateTime referenceTimeTz, ScheduleConstants.FIRST_DAY_OF_WEEK firstDayOfWeek) throws InvalidScheduleException {
		if (schedule.getEffectiveDate() != null && schedule.getEffectiveDate().isAfter(nowTz))
		{
			nowTz = schedule.getEffectiveDate();
		}
		if (schedule.isPeriodic()){
			DateTime nextRunTz = getPeriodicalNextRun(schedule, nowTz, referenceTimeTz);
			// Only periodic schedules report an abandoned reference, after the next run is known.
			reportAbandonedReference(schedule, referenceTimeTz, nextRunTz);
			return nextRunTz;
		}
		if (schedule.isMonthlyYearly()){
			return getMonthlyYearlyNextRun(schedule, nowTz, referenceTimeTz);
		}
		else if (schedule.isDailyWeekly()){
			return getDailyNextRun(schedule, nowTz, referenceTimeTz, firstDayOfWeek);
		}
		throw new InvalidScheduleException(LangPlatformComponents.get("services.schedule.unsupported",schedule.getType(), schedule.getName()));
	}
	
	/**
	 * Checks whether a DAILY schedule and another schedule have runs close to each other.
	 * The runs of the second schedule are expanded up to a horizon (53 weeks for daily/weekly 
	 * and sub-daily periodic schedules, one year otherwise) and compared against the runs 
	 * of the first schedule.
	 * 
	 * @param primarySchedule      the DAILY schedule we iterate over
	 * @param secondarySchedule      the schedule we compare against
	 * @param withinMinutes how close (in minutes) two runs must be to count as a conflict
	 * @param firstDayOfWeek how the user has configured alignment of weeks
	 * @return true when a run of the secondary schedule starts within {@code withinMinutes}
	 *         after a run of the primary schedule
	 * @throws FeatureNotSupportedException when the primary schedule is not DAILY
	 */
	public boolean hasScheduleConflicts(@N Schedule primarySchedule, @N Schedule secondarySchedule, int withinMinutes, ScheduleConstants.FIRST_DAY_OF_WEEK firstDayOfWeek) {
		if (primarySchedule == null || secondarySchedule == null) return false;
		// schedule conflict support for daily only.
		if (!ScheduleType.DAILY.equals(primarySchedule.getType())) 
			throw new FeatureNotSupportedException(LangPlatformComponents.get("services.schedule.unsupported",primarySchedule.getType(), primarySchedule.getName()));
		// A non-usable every on either side means nothing runs, so there is nothing to conflict
		// with.
		if (!isEveryUsable(primarySchedule) || (secondarySchedule.isDailyWeekly() || secondarySchedule.isPeriodic()) && !isEveryUsable(secondarySchedule))
			return false; // will not run anything in this state.

		// the same instance always conflicts with itself
		if (primarySchedule == secondarySchedule)
			return true;

		DateTimeZone primaryTz = DatetimeUtils.toDateTimeZone(primarySchedule.resolveTimezone());
		DateTimeZone secondaryTz = DatetimeUtils.toDateTimeZone(secondarySchedule.resolveTimezone());
		DateTime nowInPrimaryTz = DatetimeUtils.getCurrentDatetimeInTz(primarySchedule.resolveTimezone());
		DateTime nowInSecondaryTz = DatetimeUtils.getCurrentDatetimeInTz(secondarySchedule.resolveTimezone());
		// One year is the horizon for monthly/yearly and day-type periodic secondary runs.
		DateTime yearBoundary = nowInSecondaryTz.plusYears(1);
		// Primary runs start withinMinutes before now so a primary run just past can still collide
		// with a secondary run just ahead.
		DateTime from = nowInPrimaryTz.minusMinutes(withinMinutes);
		Time secondaryStartTime = secondarySchedule.getStartTime();
		
		if (secondarySchedule.isDailyWeekly()) 
		{
			// Daily/weekly horizon: 53 weeks from the start of the current week.
			DateTime upperBound = weekStartOf(nowInPrimaryTz, firstDayOfWeek).plusWeeks(MAX_WEEK_OFFSET_WEEKS).toDateTimeAtStartOfDay(primaryTz);
	    	return anyRunCollides(primarySchedule, withinMinutes, firstDayOfWeek, nowInPrimaryTz, from, upperBound,
					dailyRunInstants(secondarySchedule, nowInPrimaryTz, nowInPrimaryTz, upperBound, firstDayOfWeek)); 
	    }

	    if (secondarySchedule.isMonthlyYearly())
	    {
	    	if (secondarySchedule.getEffectiveDate() != null && secondarySchedule.getEffectiveDate().isAfter(nowInSecondaryTz))
				nowInSecondaryTz = secondarySchedule.getEffectiveDate();
			
	    	int scheduledDayOfMonth = secondarySchedule.getDayOfMonth();
			int scheduledDayOfWeek = secondarySchedule.getDayOfWeek();
			int scheduledMonth = secondarySchedule.getMonth();
			boolean runOnExactMonthDay = ScheduleConstants.MonthlyEveryType.DAY.equals(secondarySchedule.getMonthlyEveryType());
			boolean runEveryMonth = 0 == scheduledMonth;
			boolean runOnLastMonthDay = secondarySchedule.isLastDateOfMonth();
			int targetMonth = runEveryMonth ? nowInSecondaryTz.getMonthOfYear() : scheduledMonth;
			// For exact day-of-month targets the day is clamped to the month's real length.
			// For week-based targets the date is calculated from month and year.
			LocalDateTime cursor;
			if (runOnExactMonthDay) {
				// The year of the seed month is the current year even if that month is already
				// past; past runs are dropped by the candidate check below.
				LocalDateTime seedMonth = nowInSecondaryTz.toLocalDateTime().withMonthOfYear(targetMonth);
				int monthDays = YearMonth.of(seedMonth.getYear(), seedMonth.getMonthOfYear()).lengthOfMonth();
				int dayOfMonth = runOnLastMonthDay ? monthDays : Math.min(scheduledDayOfMonth, monthDays);
				cursor = seedMonth.withDayOfMonth(dayOfMonth);
			} else
				cursor = calculateExactDay(nowInSecondaryTz.toLocalDateTime(), scheduledDayOfWeek, 
						targetMonth, nowInSecondaryTz.getYear(), secondarySchedule.getMonthlyEveryType().ordinal(), secondarySchedule.getName());
			cursor = cursor.withTime(secondaryStartTime.getHours(), secondaryStartTime.getMinutes(), 0, 0);
			DateTime targetTz = moveOutOfGap(cursor, secondaryTz).toDateTime(secondaryTz);
			int expectedMonth = targetMonth;
			int expectedYear = nowInSecondaryTz.getYear();
			// a monthly schedule runs only every n-th month from its first run, as in getMonthlyYearlyNextRun
			LocalDateTime monthlyFirstRun = ScheduleType.MONTHLY.equals(secondarySchedule.getType()) ? getMonthlyFirstRun(secondarySchedule,
					secondarySchedule.getReferenceTime() == null ? nowInSecondaryTz : secondarySchedule.getReferenceTime()) : null;
			List<DateTime> candidates = new ArrayList<>();
			while (targetTz.isBefore(yearBoundary)) {
				// Runs before now or off the every phase are skipped, but the cursor still advances from them.
				if (!targetTz.isBefore(nowInSecondaryTz)
						&& (monthlyFirstRun == null || calculateMonthsBetweenDates(monthlyFirstRun, cursor) % secondarySchedule.getEvery() == 0))
					candidates.add(targetTz);
				// advance the cursor one month or one year
				if (runOnExactMonthDay) {
					// Month 0 advances one month per step, otherwise one year.
					cursor = runEveryMonth ? cursor.plusMonths(1) : cursor.plusYears(1);
					if (runOnLastMonthDay){
						int monthDays = YearMonth.of(cursor.getYear(), cursor.getMonthOfYear()).lengthOfMonth();
						cursor = cursor.withDayOfMonth(monthDays);
					} else {
						// restore the scheduled day after an earlier clamp to a shorter month
						int monthDays = YearMonth.of(cursor.getYear(), cursor.getMonthOfYear()).lengthOfMonth();
						cursor = cursor.withDayOfMonth(Math.min(scheduledDayOfMonth, monthDays));
					}
				} else {
					if (runEveryMonth) {
						expectedMonth++; 
						// Month 13 wraps to January of the next year.
						if (expectedMonth == 13) {
							expectedMonth = 1; 
							expectedYear++;
						}
						cursor = calculateExactDay(nowInSecondaryTz.toLocalDateTime(), 
								scheduledDayOfWeek, expectedMonth, 
								expectedYear, secondarySchedule.getMonthlyEveryType().ordinal(), secondarySchedule.getName());
					} else {
						expectedYear++;
						cursor = calculateExactDay(nowInSecondaryTz.toLocalDateTime(), 
								scheduledDayOfWeek, scheduledMonth, 
								expectedYear, secondarySchedule.getMonthlyEveryType().ordinal(), secondarySchedule.getName());
					}
				}
				cursor = cursor.withTime(secondaryStartTime.getHours(), secondaryStartTime.getMinutes(), 0, 0);
				targetTz = moveOutOfGap(cursor, secondaryTz).toDateTime(secondaryTz);
			}
			return anyRunCollides(primarySchedule, withinMinutes, firstDayOfWeek, nowInPrimaryTz, from, yearBoundary, candidates);
		}

		if (secondarySchedule.isPeriodic())
		{
			// Sub-daily periodic schedules are checked against their windows instead of listed
			// runs, so no per-interval run list is built.
			if (!EveryType.DAY.equals(secondarySchedule.getEveryType()))
			{
				// sub-daily runs are compared against the secondary schedule's daily windows,
				// up to the same week horizon as the daily/weekly branch
				DateTime upperBound = weekStartOf(nowInPrimaryTz, firstDayOfWeek).plusWeeks(MAX_WEEK_OFFSET_WEEKS)
						.toDateTimeAtStartOfDay(primaryTz);
				return anySubDailyRunCollides(primarySchedule, secondarySchedule, secondaryTz,  
						withinMinutes, firstDayOfWeek, nowInPrimaryTz, from, upperBound);
			}
		}
		else if (secondarySchedule.isTrigger())
		{
		    return false; // triggers have no scheduled runs
		}
		else
		{
			throw new InvalidScheduleException(LangPlatformComponents.get("services.schedule.unsupported",secondarySchedule.getType(), secondarySchedule.getName()));
		}
		
	    // Resolve up to a year or MAX_CALCULATION_RUNS_PER_DAY_COUNT (whichever reached first) runs of the 
		// day-type periodic secondary schedule, phased by its reference time or effective date.
		List<DateTime> candidates = new ArrayList<>();
		DateTime horizonTz = yearBoundary;
		DateTime referenceTimeTz = secondarySchedule.getReferenceTime();
		DateTime effectiveTz = secondarySchedule.getEffectiveDate();
		// anchor run list in secondary zone
		LocalDateTime secondaryAnchor = referenceTimeTz != null ? referenceTimeTz.withZone(secondaryTz).toLocalDateTime() : null;
		LocalDateTime run = secondaryAnchor != null ? secondaryAnchor 
				: effectiveTz != null ? effectiveTz.withZone(secondaryTz).toLocalDateTime() : nowInSecondaryTz.toLocalDateTime();
		run = run.withTime(secondaryStartTime.getHours(), secondaryStartTime.getMinutes(), secondaryStartTime.getSeconds(), 0);

		// fast-forward: whole every-day strides already behind the evaluation point.
		int dayDelta = Days.daysBetween(run.toLocalDate(), nowInSecondaryTz.toLocalDate()).getDays();
		// Skips whole every-day strides behind now. Example: every 3, 10 days behind, moves 9 days
		// and keeps the phase.
		if (dayDelta >= secondarySchedule.getEvery())
			run = run.plusDays((dayDelta / secondarySchedule.getEvery()) * secondarySchedule.getEvery());

		int attemptCount = 0;
		// At most 30 candidate days are examined; gap days are skipped rather than shifted.
		while (attemptCount++ < MAX_CALCULATION_RUNS_PER_DAY_COUNT)
		{
			boolean afterReference = secondaryAnchor == null || run.isAfter(secondaryAnchor);
			if (afterReference && !secondaryTz.isLocalDateTimeGap(run))
			{
				DateTime candidateTz = run.toDateTime(secondaryTz);
				// Candidates at or past the horizon end the scan since later days only move
				// further out.
				if (!candidateTz.isBefore(horizonTz))
					break;
				if (!candidateTz.isBefore(nowInSecondaryTz))
					candidates.add(candidateTz);
			}
			run = run.plusDays(secondarySchedule.getEvery().intValue());
		}
		
		return anyRunCollides(primarySchedule, withinMinutes, firstDayOfWeek, nowInPrimaryTz, from, horizonTz, candidates);
	}

	/**
	 * Checks whether any target run starts within {@code withinMinutes} after a run of the primary schedule.
	 * @param primarySchedule			the schedule we iterate over
	 * @param withinMinutes			how close (in minutes) two runs must be to count as a conflict
	 * @param firstDayOfWeek 	the user configured alignment of weeks
	 * @param nowTz 			the current time
	 * @param from 				the start of the primary runs (already shifted back by withinMinutes)
	 * @param upperBound 		the end of the primary runs
	 * @param targetRuns 		the pre-resolved runs the primary is tested against
	 * @return true when any target run collides within {@code withinMinutes} (inclusive)
	 */
	private boolean anyRunCollides(Schedule primarySchedule, int withinMinutes, ScheduleConstants.FIRST_DAY_OF_WEEK firstDayOfWeek,
			DateTime nowTz, DateTime from, DateTime upperBound, List<DateTime> targetRuns)
	{
		if (targetRuns.isEmpty())
			return false;
		// Primary runs are only computed when there are target runs to test.
		List<DateTime> primaryRuns = dailyRunInstants(primarySchedule, nowTz, from, upperBound, firstDayOfWeek);
		for (DateTime t2 : targetRuns)
		{
			for (DateTime t1 : primaryRuns)
			{
				// inclusive on both ends
				if (!t2.isBefore(t1) && !t2.isAfter(t1.plusMinutes(withinMinutes)))
					return true;
			}
		}
		return false;
	}

	/**************************************************************************
	 * Sub-daily comparison                                                   * 
	 *************************************************************************/
	/**
	 * Compares a {@code primarySchedule} against a sub-daily periodic {@code secondarySchedule}.
	 * For each primary run, the secondary schedule's daily windows around it are checked for 
	 * a grid run within {@code withinMinutes} after the primary run.
	 * @param primarySchedule			the schedule we iterate over
	 * @param secondarySchedule		the sub-daily schedule we compare against
	 * @param zone 				the secondary schedule's timezone
	 * @param withinMinutes			how close (in minutes) two runs must be to count as a conflict
	 * @param firstDayOfWeek 	the user configured alignment of weeks		
	 * @param nowTz 			the current time
	 * @param from 				the start of the primary runs (already shifted back by withinMinutes)
	 * @param upperBound 		the end of the primary runs
	 * @return true when a secondary run falls within {@code withinMinutes} after a primary run
	 */
	private boolean anySubDailyRunCollides(Schedule primarySchedule, Schedule secondarySchedule,
			DateTimeZone zone, int withinMinutes, ScheduleConstants.FIRST_DAY_OF_WEEK firstDayOfWeek,
			DateTime nowTz, DateTime from, DateTime upperBound) {
		Set<Integer> days = secondarySchedule.maskToSet();
		if (days.isEmpty())
			return false;
		long step = subDailyIntervalMillis(secondarySchedule);
		Time st = secondarySchedule.getStartTime();
		// Without an end time the window closes at 23:59:59.
		Time et = secondarySchedule.getEndTime() != null ? secondarySchedule.getEndTime() : new Time(23, 59, 59);

		for (DateTime p : dailyRunInstants(primarySchedule, nowTz, from, upperBound, firstDayOfWeek))
		{
			// the window reaches withinMinutes past the primary run
			DateTime windowNearestTz = p.plusMinutes(withinMinutes);
			// Starts two days before the primary run so a window opened on an earlier day that
			// wraps through midnight is still examined.
			LocalDate windowsDay = p.withZone(zone).toLocalDate().minusDays(SUB_DAILY_WINDOW_LOOKBACK_DAYS);
			LocalDate upperBoundDay = windowNearestTz.withZone(zone).toLocalDate();
			// look back for windows still open across midnight
			for (; !windowsDay.isAfter(upperBoundDay); windowsDay = windowsDay.plusDays(1)){
				Interval windowTz = subDailyWindowOn(windowsDay, days, st, et, zone);
				if (windowTz != null && gridHitsWindow(windowTz, step, p, windowNearestTz))
					return true;
			}
		}
		return false;
	}

	/**
	 * Returns the sub-daily run window starting on nominalDay. A window that wraps midnight 
	 * belongs to the day it starts on; its end moves into the next calendar day if that day 
	 * is valid, otherwise it ends at the end of nominalDay.
	 * The end time's seconds are added on top of its hours and minutes.
	 * @return the window in {@code zone}, or null when the schedule does not run on nominalDay
	 */
	@N
	private Interval subDailyWindowOn(LocalDate nominalDay, Set<Integer> days, Time st, Time et, DateTimeZone zone) {
		if (!days.contains(getDayOfWeek(nominalDay)))
			return null;
		DateTime start = resolveRunInstant(nominalDay, st, zone);
		DateTime end = resolveWindowEnd(nominalDay, et, zone);
		// For a wrapping window the end moves to the next day if valid, otherwise the window is
		// cut at the end of its own day.
		if (subDailyWindowWrapsMidnight(nominalDay, st, et, zone))
			end = days.contains(getDayOfWeek(nominalDay.plusDays(1)))
					? resolveWindowEnd(nominalDay.plusDays(1), et, zone)
					: endOfDay(nominalDay, zone);
		// Windows whose end is not after the start give null, so callers skip them.
		return end.isAfter(start) ? new Interval(start, end) : null; // skips windows whose end is not after the start
	}

	/**
	 * Checks whether the schedule's window on the given day wraps past midnight into the next day,
	 * i.e. whether its end time is not after its start time.
	 */
	private boolean subDailyWindowWrapsMidnight(LocalDate nominalDay, Time st, Time et, DateTimeZone zone) 
	{
		// An end equal to the start counts as wrapping, so that window spans into the next day.
		return !resolveWindowEnd(nominalDay, et, zone).isAfter(resolveRunInstant(nominalDay, st, zone));
	}

	/**
	 * Finds the next sub-daily run in the given window, using
	 * {@link #findInInterval(Interval, DateTime, DateTime, long, Schedule)} when now lies inside it.
	 * @param window 				the run window of one day
	 * @param wrapsMidnight 	whether the window wraps through midnight into the next calendar day
	 * @param reachesNextDay 	whether the next calendar day is a valid day as well
	 * @param refTz 			reference point of the schedule
	 * @param nowTz 			current point in time 
	 * @param interval 			interval in milliseconds
	 * @param schedule 			the schedule
	 * @return the next run in the window, or null when there is none
	 */
	@N
	private DateTime subDailyCandidateIn(Interval window, boolean wrapsMidnight, boolean reachesNextDay,
			@N DateTime refTz, DateTime nowTz, long interval, Schedule schedule) {
		// When the window wraps midnight or has already started, a run is looked for inside it
		// first.
		if (wrapsMidnight || nowTz.isAfter(window.getStart())) { // time now already passed
			if (window.contains(nowTz)) {
				DateTime candidate = findInInterval(window, refTz, nowTz, interval, schedule);
				if (candidate != null)
					return candidate;
				if (!reachesNextDay)
					return null;
			}
			// A window that has already started and yields no candidate gives null; otherwise the
			// run is its start or the reference-bound run.
			return nowTz.isAfter(window.getStart()) ? null : startOf(window, refTz, nowTz, interval);
		}
		return startOf(window, refTz, nowTz, interval);
	}

	/**
	 * Resolves the window end on the given day at endTime, with the seconds added. 
	 */
	private DateTime resolveWindowEnd(LocalDate day, Time endTime, DateTimeZone zone) {
		// The seconds of the end time are added here because resolveRunInstant keeps only hours
		// and minutes.
		return resolveRunInstant(day, endTime, zone).plusSeconds(endTime.getSeconds());
	}

	/** The last instant of a calendar day (23:59:59.999).
	 */
	private DateTime endOfDay(LocalDate day, DateTimeZone zone) {
		// A gap at 23:59:59.999 is shifted forward like any other local time.
		return moveOutOfGap(day.toLocalDateTime(new LocalTime(23, 59, 59, 999)), zone).toDateTime(zone);
	}

	/**
	 * Checks whether the first grid run (window start plus whole steps) at or after windowStart
	 * lies before the end of the grid window and not after windowEnd.
	 */
	private boolean gridHitsWindow(Interval window, long step, DateTime windowStart,
			DateTime windowEnd) {
		long behind = windowStart.getMillis() - window.getStartMillis();
		// Ceiling division to the first whole step at or after windowStart. Example: behind 25
		// minutes with a 10 minute step gives offset 3, so the run is 30 minutes after the window
		// start.
		long offset = behind <= 0 ? 0 : (behind + step - 1) / step;
		DateTime run = window.getStart().plus(offset * step);
		return run.isBefore(window.getEnd()) && !run.isAfter(windowEnd);
	}
	
	private long subDailyIntervalMillis(Schedule schedule) {
		switch (schedule.getEveryType()) {
			case SECOND:
				return schedule.getEvery().intValue() * 1000L;
			case MINUTE:
				return schedule.getEvery().intValue() * 60L * 1000L;
			case HOUR:
				return schedule.getEvery().intValue() * 60L * 60L * 1000L;
			default:
				throw new InvalidScheduleException(LangPlatformComponents.get("services.schedule.every.unsupported",
								schedule.getEveryType(), schedule.getName()));
		}
	}

	/**
	 * Collects all instants a daily/weekly schedule runs at within [fromTz, horizonTz), 
	 * skipping everything before the schedule's effective date. 
	 * @param schedule				the schedule
	 * @param nowTz 			            the current time, used for the weekly phase when the schedule has no reference
	 * @param fromTz 		            all runs before fromTz are discarded
	 * @param horizonTz            all runs at or after horizonTz are discarded
	 * @param firstDayOfWeek 		    the user configured first day of week 
	 * @return the run instants
	 */
	private List<DateTime> dailyRunInstants(Schedule schedule, DateTime nowTz, DateTime fromTz, DateTime horizonTz,
			ScheduleConstants.FIRST_DAY_OF_WEEK firstDayOfWeek) {
		List<DateTime> runs = new ArrayList<DateTime>();
		Set<Integer> days = schedule.maskToSet();
		if (days.isEmpty() || !isEveryUsable(schedule) || !horizonTz.isAfter(fromTz)) 
			return runs; 
		DateTimeZone zone = DatetimeUtils.toDateTimeZone(schedule.resolveTimezone());
		// the weekly phase starts at the current week unless the schedule has a reference time or an effective date
		LocalDate phaseWeekStart = schedule.getReferenceTime() != null || schedule.getEffectiveDate() != null
				? weekStartOf(resolvePhaseOrigin(schedule, nowTz.withZone(zone), null, false), firstDayOfWeek)
				: weekStartOf(nowTz.withZone(zone).toLocalDate(), firstDayOfWeek);
		DateTime effectiveDate = schedule.getEffectiveDate();
		// Starts one day early so a run whose local day differs from fromTz's day across zones is
		// not missed.
		LocalDate day = fromTz.withZone(zone).toLocalDate().minusDays(1); // a day back for timezone drift
		LocalDate lastDay = horizonTz.withZone(zone).toLocalDate();
		for (; !day.isAfter(lastDay); day = day.plusDays(1)) {
			DateTime run = dailyRunOn(schedule, day, days, phaseWeekStart, firstDayOfWeek, zone);
			// Runs before the effective date are dropped even when the weekly phase allows them.
			if (run == null || run.isBefore(fromTz) || !run.isBefore(horizonTz)  
					|| (effectiveDate != null && run.isBefore(effectiveDate)))
				continue;
			runs.add(run);
			
		}
		return runs;
	}

	/**
	 * Resolves the phase-aligned run on the given calendar day, or null. 
	 */
	@N
	private DateTime dailyRunOn(Schedule schedule, LocalDate day, Set<Integer> days, LocalDate phaseWeekStart, 
			ScheduleConstants.FIRST_DAY_OF_WEEK firstDayOfWeek, DateTimeZone zone) {
		// A day runs only if it is in the mask and its week is a whole multiple of every from the
		// phase week.
		if (!days.contains(getDayOfWeek(day))
				|| weeksBetween(phaseWeekStart, weekStartOf(day, firstDayOfWeek)) % schedule.getEvery() != 0)
			return null;
		Time st = schedule.getStartTime();
		LocalDateTime local = day.toLocalDateTime(new LocalTime(st.getHours(), st.getMinutes(), 0, 0));
		if (!zone.isLocalDateTimeGap(local))
			return local.toDateTime(zone);
		return moveOutOfGap(local, zone).toDateTime(zone); // shifted out of a DST gap
	}

	/**
	 * Whole-week distance between two week start dates.
	 * */
	private long weeksBetween(LocalDate from, LocalDate to) {
		// Both dates are week starts, so the day count divides by 7 exactly.
		return Days.daysBetween(from, to).getDays() / DAY_PER_WEEK;
	}

	/**
	 * Snaps a date to the start of its week for the given first day of week.
	 */
	private LocalDate weekStartOf(DateTime nowTz, ScheduleConstants.FIRST_DAY_OF_WEEK firstDayOfWeek)
	{
		return weekStartOf(nowTz.toLocalDate(), firstDayOfWeek);
	}

	private LocalDate weekStartOf(LocalDate date, ScheduleConstants.FIRST_DAY_OF_WEEK firstDayOfWeek) {
		// Joda weeks run Monday to Sunday, so withDayOfWeek(1) gives that week's Monday.
		LocalDate monday = date.withDayOfWeek(1);
		switch (firstDayOfWeek)
		{
		    case MONDAY: 	return monday;
		    case SUNDAY: {
		    	// a Sunday starts its own week, otherwise the Sunday before this week's Monday
		    	return date.getDayOfWeek() == 7 ? date : monday.minusDays(1);
		    }
		    default:
		    	throw new FeatureNotSupportedException("Unsupported first day of week:" + firstDayOfWeek);
		}
	}

	private DateTime getPeriodicalNextRun(Schedule schedule, DateTime nowTz, @N DateTime referenceTimeTz){
		
		LocalDateTime target = null;
		DateTime targetTz = null;
		Time startTime = schedule.getStartTime();
		Time endTime = schedule.getEndTime() == null ? new Time(23, 59, 59) : schedule.getEndTime();
		DateTimeZone tz = DatetimeUtils.toDateTimeZone(schedule.resolveTimezone());
		boolean runDaily = EveryType.DAY.equals(schedule.getEveryType());
		Set<Integer> validDays = runDaily ? Schedule.allDaysSet() : schedule.maskToSet();
		// an every value below 1 is rejected
		assertEveryIsUsable(schedule);
		int runEvery = schedule.getEvery();
		LocalDateTime now = nowTz.toLocalDateTime();
		if (runDaily) 
		{
			// without a reference time, a past effective date is the phase of the every nth day
			if (referenceTimeTz == null && schedule.getEffectiveDate() != null && schedule.getEffectiveDate().isBeforeNow())
			{
				referenceTimeTz = schedule.getEffectiveDate();
			}
			LocalDateTime referenceTime = referenceTimeTz == null ? null : referenceTimeTz.toLocalDateTime();
			// a reference time more than 2 months behind is moved forward by whole every cycles
			if (referenceTime != null && referenceTime.isBefore(now.minusMonths(2))){
				// Jumps forward in whole every cycles so the search loop below starts near now
				// instead of walking months of days.
				int daysLapped = Days.daysBetween(referenceTime, now).getDays();
				if (daysLapped >= runEvery)
					referenceTime = referenceTime.plusDays((daysLapped / runEvery) * runEvery);
				// Steps past now, then one cycle back, so the reference is the last cycle on or
				// before now and the next run is strictly after it.
				while (!referenceTime.isAfter(now))
					referenceTime = referenceTime.plusDays(runEvery);
				// step back to the last cycle not after now
				referenceTime = referenceTime.minusDays(runEvery);
			}
			target = referenceTime == null ? now : referenceTime;
			target = target.withTime(startTime.getHours(), startTime.getMinutes(), startTime.getSeconds(), 0);
			int attemptCount = 0;
			// Retries until the target is out of a DST gap, after the reference, not before now
			// and on a valid day. Each step is every days, so the phase with the reference is
			// kept.
			while (tz.isLocalDateTimeGap(target)
					|| (referenceTime != null && !target.isAfter(referenceTime))
					|| target.toDateTime(tz).isBefore(nowTz)
					|| !validDays.contains(getDayOfWeek(target, tz))) 	{
				// Bounded at 366 retries; when it is exceeded an error is alerted and the result
				// is null, which throws below.
				if (attemptCount++ > ScheduleConstants.MAX_RECALC_ATTEMPTS2) {
					alerter.error(LangPlatformComponents.get("services.schedule.log.cannot.find4", schedule.getName(),attemptCount, schedule.toString()));
					target = null;
					break;
				}
				target = target.plusDays(runEvery);
			}
		} 
		else 
		{
			// on the effective day, runs start at the start time
			if (schedule.getEffectiveDate() != null && schedule.getEffectiveDate().isEqual(nowTz.withTime(0, 0, 0, 0)) &&
					nowTz.isBefore(nowTz.withTime(startTime.getHours(), startTime.getMinutes(), 0, 0)))
			{
				// On the effective day before the start time, now is moved to one millisecond
				// before the start, so the first run is exactly at the start time.
				nowTz = nowTz.withTime(startTime.getHours(), startTime.getMinutes(), 0, 0).minusMillis(1);
			}
			long interval;
			switch (schedule.getEveryType()) 
			{
			    case SECOND: 
			        interval = runEvery * 1000L;
			        break;
			    case MINUTE: 
			        interval = runEvery * 60L * 1000L;
			        break;
			    case HOUR: 
			    	interval = runEvery * 60L * 60L * 1000L;
			        break;
			    default:
			    	throw new InvalidScheduleException(LangPlatformComponents.get("services.schedule.every.unsupported",schedule.getEveryType(), schedule.getName()));
			}

			// scan day windows, starting two days back since a window wrapping midnight may still be open
			LocalDate currentDay = now.toLocalDate().minusDays(SUB_DAILY_WINDOW_LOOKBACK_DAYS);
			for (int i = 0; i < 26; i++) {
				Interval window = subDailyWindowOn(currentDay, validDays, startTime, endTime, tz);
				boolean wrapsMidnight = subDailyWindowWrapsMidnight(currentDay, startTime, endTime, tz);
				// the window continues into the next day only if that day is valid
				boolean reachesNextDay = wrapsMidnight && validDays.contains(getDayOfWeek(currentDay.plusDays(1)));
				currentDay = currentDay.plusDays(1);
				if (window == null)
					continue;
				// Windows are visited in start order, so once a window starts at or after the best
				// candidate, no later window can give an earlier one.
				if (targetTz != null && !window.getStart().isBefore(targetTz))
					break;
				DateTime candidate = subDailyCandidateIn(window, wrapsMidnight, reachesNextDay, referenceTimeTz, 
						nowTz, interval, schedule);
				 if (candidate != null && (targetTz == null || candidate.isBefore(targetTz)))
					 targetTz = candidate;
			}	
		}
		
		DateTime resultTz = runDaily ? target == null ? null : target.toDateTime(tz) : targetTz;
		if (resultTz == null)
			throw new InvalidScheduleException(LangPlatformComponents.get("services.schedule.cannot.find2",schedule.getName()));
		return resultTz.withZone(tz);
	}

	/**
	 * Use this method for sub-daily intervals:<br>
	 * it finds the next run date/time within the valid interval:
	 * <br>
	 * - if referenceTime + interval is within the interval and not before now, use it
	 * <br>
	 * - else -
	 * - if <code>calculateFromNow</code>, then use
	 * <br>countto: <pre>nowTz + interval</pre>
	 * - else -
	 * - if nowTz is within interval, then round nowTz up to the next step from the interval start
	 * <br>
	 * - else -
	 * - it is an error, an alert is logged
	 * - a candidate outside the interval yields null
	 * @param runIntervalLength - interval
	 */
	private DateTime findInInterval(Interval validInterval, @N DateTime referenceTimeTz, DateTime nowTz, long runIntervalLength, Schedule schedule) {
		// prefer the run bound to the reference time
		DateTime candidateTz = findBoundToReference(validInterval, referenceTimeTz, nowTz, runIntervalLength); 
		if (candidateTz == null) {
			if (schedule.isCalculateFromNow()) {
				candidateTz = nowTz.plus(runIntervalLength); 
			} else if (validInterval.contains(nowTz)) {
				// round now up to the next step from the interval start:
				long start = validInterval.getStart().getMillis();
				long now = nowTz.getMillis();
				// Rounds now up to the next step on the grid that starts at the window start.
				// Example: start 08:00, a 15 minute step and now 08:20 give 08:30; exactly 08:15
				// stays 08:15.
				long remainder = (now - start) % runIntervalLength;
				long toAdd = runIntervalLength - remainder;
				candidateTz = nowTz.plus(toAdd == runIntervalLength ? 0L : toAdd);
			} else { // now is outside the valid interval
				candidateTz = null;
				alerter.error(LangPlatformComponents.get("services.schedule.log.cannot.find5", validInterval));
			}
			// the result must lie in the interval
			if (candidateTz != null && !validInterval.contains(candidateTz)) {
				candidateTz = null;
			}
		}
		return candidateTz;
	}
	
	private DateTime startOf(Interval validInterval, @N DateTime referenceTimeTz, DateTime nowTz, long runIntervalLength) {
		DateTime candidateTz = findBoundToReference(validInterval, referenceTimeTz, nowTz, runIntervalLength);
		return candidateTz == null ? validInterval.getStart() : candidateTz; 
	}
	
	/**
	 * Returns referenceTime + interval when it lies within the valid interval and is not before now.
	 * @return the run bound to the reference time, or null
	 */
	@N
	private DateTime findBoundToReference(Interval validInterval, @N DateTime referenceTimeTz, DateTime nowTz, long runIntervalLength) {
		if (referenceTimeTz == null)
			return null;
		DateTime candidateTz = referenceTimeTz.plus(runIntervalLength);
		// The reference-bound run is used only while it is still ahead of or equal to now, and
		// inside the window.
		return validInterval.contains(candidateTz) && !nowTz.isAfter(candidateTz) ? candidateTz : null;
	}

	/**
	 * Logs an info alert when the next run of a sub-daily periodic schedule differs from
	 * the run bound to the given reference time.
	 */
	private void reportAbandonedReference(Schedule schedule, @N DateTime referenceTimeTz, DateTime nextRunTz) {
		if (referenceTimeTz == null || !schedule.canChat() || EveryType.DAY.equals(schedule.getEveryType()))
			return;
		DateTime boundRunTz = getPlusDateOfPeriodicSchedule(schedule, referenceTimeTz);
		if (!boundRunTz.isEqual(nextRunTz)) {
			alerter.info(LangPlatformComponents.get("services.schedule.log.reference.abandoned", schedule.getName(),
					referenceTimeTz, boundRunTz, nextRunTz));
		}
	}
	
	/**
	 * Shifts a local date/time that falls into a DST gap forward out of it.
	 */
	private LocalDateTime moveOutOfGap(LocalDateTime local, DateTimeZone tz) {
		if (!tz.isLocalDateTimeGap(local))
			return local;
		// The local fields are read as UTC millis, the form convertLocalToUTC expects.
		long localMillis = local.toDateTime(DateTimeZone.UTC).getMillis();
		// convertLocalToUTC with strict false maps a gap time forward to the first valid instant
		// after the transition.
		return new LocalDateTime(tz.convertLocalToUTC(localMillis, false), tz);
	}

	/**
	 * Whether a schedule's calculation uses the every value: periodic, daily/weekly and monthly schedules.
	 */
	private boolean usesEvery(Schedule schedule) {
		// Yearly schedules are not listed, so their every value is never checked.
		return schedule.isPeriodic() || schedule.isDailyWeekly() || ScheduleType.MONTHLY.equals(schedule.getType());
	}

	/**
	 * The every value is usable when it is not used or is at least 1.
	 */
	private boolean isEveryUsable(Schedule schedule) {
		// A null every is rejected for schedules that use it.
		return !usesEvery(schedule) || (schedule.getEvery() != null && schedule.getEvery() >= ScheduleConstants.MIN_EVERY);
	}

	/**
	 * Throws when the every value is not usable.
	 */
	private void assertEveryIsUsable(Schedule schedule) throws InvalidScheduleException {
		if (!isEveryUsable(schedule))
			throw new InvalidScheduleException(LangPlatformComponents.get("services.schedule.every.out.of.range", 
					String.valueOf(schedule.getEvery()), ScheduleConstants.MIN_EVERY, schedule.getName()));
	}

	
	private DateTime getMonthlyYearlyNextRun(Schedule schedule, DateTime nowTz, @N DateTime referenceTimeTz) {
		assertEveryIsUsable(schedule);
		boolean isLastDayOfMonth = schedule.isLastDateOfMonth();
		int scheduledDayOfMonth = schedule.getDayOfMonth();
		int scheduledDayOfWeek = schedule.getDayOfWeek();
		int scheduledMonth = schedule.getMonth();
		boolean runOnExactMonthDay = MonthlyEveryType.DAY.equals(schedule.getMonthlyEveryType());
		boolean runEveryMonth = 0 == scheduledMonth;
		int targetMonth = runEveryMonth ? nowTz.getMonthOfYear() : scheduledMonth;
		Time startTime = schedule.getStartTime();
		DateTimeZone tz = DatetimeUtils.toDateTimeZone(schedule.resolveTimezone());
		LocalDateTime now = nowTz.toLocalDateTime();
		LocalDateTime target;
		// For exact day-of-month targets the day is clamped to the month's real length.
		if (runOnExactMonthDay) {
			LocalDateTime seedMonth = now.withMonthOfYear(targetMonth);
			int monthDays = YearMonth.of(seedMonth.getYear(), seedMonth.getMonthOfYear()).lengthOfMonth();
			int dayOfMonth = isLastDayOfMonth ? monthDays : Math.min(scheduledDayOfMonth, monthDays);
			target = seedMonth.withDayOfMonth(dayOfMonth);
		} else
			target = calculateExactDay(now, scheduledDayOfWeek, targetMonth, now.getYear(), schedule.getMonthlyEveryType().ordinal(), schedule.getName());
		LocalDateTime monthlyFirstRun = null; // only for monthly schedules
		if (schedule.getType().equals(ScheduleType.MONTHLY))
			monthlyFirstRun = getMonthlyFirstRun(schedule, 
					schedule.getReferenceTime() == null ? nowTz : schedule.getReferenceTime());
		target = target.withTime(startTime.getHours(), startTime.getMinutes(), 0, 0);
		DateTime resolvedTargetTz = moveOutOfGap(target, tz).toDateTime(tz);
		boolean failed = false;
		int attemptCount = 0;
		// month and year advanced step by step for week-based targets
		int expectedMonth = targetMonth;
		int expectedYear = now.getYear();
		while (resolvedTargetTz.isBefore(nowTz)
				|| (referenceTimeTz != null && !resolvedTargetTz.isAfter(referenceTimeTz))
				|| (monthlyFirstRun != null && calculateMonthsBetweenDates(monthlyFirstRun, target) % schedule.getEvery() != 0)) {
			// Gives up after 25 advances, which throws below instead of looping forever.
			if (attemptCount++ > ScheduleConstants.MAX_RECALC_ATTEMPTS) {
				failed = true;
				break;
			}
			// the day is clamped to the length of the month, e.g. 31 runs on 28 in February.
			if (runOnExactMonthDay) {
				// Advances one month or one year depending on whether a month is set; month 0
				// means every month.
				target = runEveryMonth ? target.plusMonths(1) : target.plusYears(1);
				if (isLastDayOfMonth){
					// keep the target on the last day of the month
					int lastDayOfMonth = YearMonth.of(target.getYear(), target.getMonthOfYear()).lengthOfMonth();
					target = target.withDayOfMonth(lastDayOfMonth); 
				} else {
					// restore the scheduled day after an earlier clamp to a shorter month
					int monthDays = YearMonth.of(target.getYear(), target.getMonthOfYear()).lengthOfMonth();
					// Re-applies the scheduled day so a clamp in a short month does not stick.
					// Example: day 31 runs on Feb 28 and then on Mar 31 again.
					target = target.withDayOfMonth(Math.min(scheduledDayOfMonth, monthDays));
				}
			}
			else{
				if (runEveryMonth){
					// Month and year are tracked separately because week-based targets are rebuilt
					// from month and year, not shifted.
					expectedMonth++; 
					if (expectedMonth == 13) {
						expectedMonth = 1; 
						expectedYear++;
					}
					target = calculateExactDay(now, scheduledDayOfWeek, expectedMonth, expectedYear, schedule.getMonthlyEveryType().ordinal(), schedule.getName());
				}
				else {
					expectedYear++;
					target = calculateExactDay(now, scheduledDayOfWeek, scheduledMonth, expectedYear, schedule.getMonthlyEveryType().ordinal(), schedule.getName());
				}
			}
			target = target.withTime(startTime.getHours(), startTime.getMinutes(), 0, 0);
			resolvedTargetTz = moveOutOfGap(target, tz).toDateTime(tz);
		}
		if (failed)
			throw new InvalidScheduleException(LangPlatformComponents.get("services.schedule.cannot.find3",schedule.getName()));
		return resolvedTargetTz;
	}
	
	private DateTime getDailyNextRun(Schedule schedule, DateTime nowTz, @N DateTime referenceTimeTz, FIRST_DAY_OF_WEEK firstDayOfWeek) throws InvalidScheduleException{
		return getDailyNextRun(schedule, nowTz, referenceTimeTz, firstDayOfWeek, /*startFromToday*/ false);
	}

	/**
	 * @param startFromToday whether a schedule without previous run and effective date anchors its 
	 * weekly phase at the current date instead of {@code nowTz}
	 */
	private DateTime getDailyNextRun(Schedule schedule, DateTime nowTz, @N DateTime referenceTimeTz, FIRST_DAY_OF_WEEK firstDayOfWeek, boolean startFromToday) throws InvalidScheduleException{
		assertEveryIsUsable(schedule);

		return getDailyNextRun(schedule, nowTz, referenceTimeTz, firstDayOfWeek,
				resolvePhaseOrigin(schedule, nowTz, referenceTimeTz, startFromToday));
	}

	/**
	 * Calculates the next daily/weekly run, not before now, after the reference time,
	 * on a valid day and in a week matching the every phase from {@code phaseOrigin}.
	 * A run shifted out of a DST gap is used when it comes earlier.
	 */
	private DateTime getDailyNextRun(Schedule schedule, DateTime nowTz, @N DateTime referenceTimeTz, FIRST_DAY_OF_WEEK firstDayOfWeek, LocalDate phaseOrigin) throws InvalidScheduleException{
		assertEveryIsUsable(schedule);
		
		Time startTime = schedule.getStartTime();
		DateTimeZone tz = DatetimeUtils.toDateTimeZone(schedule.resolveTimezone());
		Set<Integer> validDays = schedule.maskToSet();
		LocalDateTime now = nowTz.toLocalDateTime();
		LocalDateTime referenceTime = referenceTimeTz == null ? null : referenceTimeTz.withZone(tz).toLocalDateTime();
		// align weeks by the phase origin
		LocalDate anchorWeekStart = weekStartOf(phaseOrigin, firstDayOfWeek);
		
		// run not before now, not before referenceTime and on the weekly phase.
		LocalDateTime target = now.withTime(startTime.getHours(), startTime.getMinutes(), 0, 0);
		int attemptCount = 0;
		// enough attempts to cover one full every cycle
		long recurrenceDays = schedule.getEvery() * (long) DAY_PER_WEEK + DAY_PER_WEEK; 
		int maxAttempts = (int) Math.min(Math.max(ScheduleConstants.MAX_RECALC_ATTEMPTS2, recurrenceDays), ScheduleConstants.MAX_RECALC_DAYS);
		// first valid occurrence that falls into a DST gap
		LocalDateTime gapFallback = null;
		// A target in a DST gap is skipped here; the shifted instant is kept separately in
		// gapFallback so that run is not lost.
		while (tz.isLocalDateTimeGap(target)
				|| (referenceTime != null && !target.isAfter(referenceTime))
				|| target.toDateTime(tz).isBefore(nowTz)
				|| weeksBetween(anchorWeekStart, weekStartOf(target.toLocalDate(), firstDayOfWeek)) % schedule.getEvery() != 0
				|| !validDays.contains(getDayOfWeek(target, tz))) {
			if (attemptCount++ > maxAttempts) {
				target = null;
				break;
			}
			
			gapFallback = rememberGapOccurrence(gapFallback, target, schedule, nowTz, referenceTimeTz, anchorWeekStart, validDays, firstDayOfWeek, tz);
			target = target.plusDays(1);
		}
		// prefer the shifted gap instant if it comes earlier
		if (gapFallback != null && (target == null || gapFallback.isBefore(target)))
			target = gapFallback;
		
		if (target == null){
			alerter.error(LangPlatformComponents.get("services.schedule.log.cannot.find4", schedule.getName(), attemptCount, schedule.toString()));
			throw new InvalidScheduleException(LangPlatformComponents.get("services.schedule.cannot.find2",schedule.getName()));
		}
    	return target.toDateTime(tz);
	}

	/**
	 * Remembers the first valid occurrence that falls into a DST gap, shifted forward out of it
	 * (e.g. 02:30 becomes 03:00), so that the run is not lost.
	 * 
	 * @param remembered the occurrence remembered so far, or null
	 * @param target the occurrence currently examined
	 * @param schedule 
	 * @param nowTz current point in time
	 * @param referenceTimeTz current run reference point 
	 * @param anchorWeekStart start of the week the weekly phase is anchored at
	 * @param validDays 			valid days from the on mask
	 * @param firstDayOfWeek
	 * @param tz
	 * @return the remembered occurrence; null when the shifted instant is before now or not after the reference
	 */
	private LocalDateTime rememberGapOccurrence(@N LocalDateTime remembered, LocalDateTime target, Schedule schedule,
			DateTime nowTz, @N DateTime referenceTimeTz, LocalDate anchorWeekStart, Set<Integer> validDays, 
			FIRST_DAY_OF_WEEK firstDayOfWeek, DateTimeZone tz) {
		
		// Only the first gap occurrence is remembered; once set, it is returned unchanged.
		if (remembered == null && tz.isLocalDateTimeGap(target)
				&& validDays.contains(getDayOfWeek(target.toLocalDate()))
				&& weeksBetween(anchorWeekStart, weekStartOf(target.toLocalDate(), firstDayOfWeek)) % schedule.getEvery() == 0) {
			LocalDateTime shifted = moveOutOfGap(target, tz);
			DateTime shiftedTz = shifted.toDateTime(tz);
			boolean afterReference = referenceTimeTz == null || shiftedTz.isAfter(referenceTimeTz.withZone(tz));
			// The shifted instant must still be not before now and strictly after the reference,
			// the same rules the main loop applies.
			return !shiftedTz.isBefore(nowTz) && afterReference ? shifted : null;
		}
		return remembered;
	}
	/**
	 * Day of week as used by the schedule's day mask.
	 * @param localDateTime
	 * @param tz
	 * @return
	 */
	private int getDayOfWeek(LocalDateTime localDateTime, DateTimeZone tz) {
		// Monday maps to 0 to match the bits of the day mask.
		return localDateTime.toDateTime(tz).getDayOfWeek() - 1; // Monday == 0, per bit-flags, not java
	}

	private int getDayOfWeek(LocalDate date) {
		return date.getDayOfWeek() - 1; // Monday ==0, per bit-flag, not java
	}
	
	/**
	 * Resolves the calendar date the weekly phase is anchored at, in the schedule timezone.
	 * Either the valid occurrence nearest to the reference time, or, without a previous run, 
	 * the first valid day on or after the effective date (or now).
	 * @param schedule 					the schedule
 	 * @param nowTz 							current point in time
	 * @param referenceTimeTz 	current run reference point
	 * @param startFromToday 	whether to use the current date instead of nowTz when there is no effective date	
	 * @return 
	 */
	private LocalDate resolvePhaseOrigin(Schedule schedule, DateTime nowTz, @N DateTime referenceTimeTz, 
			boolean startFromToday) {
		DateTimeZone tz = DatetimeUtils.toDateTimeZone(schedule.resolveTimezone());
		Set<Integer> validDays = schedule.maskToSet();
		Time startTime = schedule.getStartTime();
		DateTime effectiveDate = schedule.getEffectiveDate();
		
		// the schedule's own reference time takes precedence over the passed one
		DateTime occurrenceRefTz = schedule.getReferenceTime() != null ? schedule.getReferenceTime() : referenceTimeTz;
		// An effective date after the reference, or on the same local day, makes the reference
		// count as no previous run, so the phase restarts from the effective date.
		boolean noPreviousRun = occurrenceRefTz == null
				|| (effectiveDate != null && effectiveDate.isAfter(occurrenceRefTz))
				|| (effectiveDate != null && sameLocalCalendarDayInScheduleTz(effectiveDate, occurrenceRefTz, tz));
		LocalDate originDate;
		if (noPreviousRun) {
			DateTime boundaryTz = effectiveDate != null ? effectiveDate
					: startFromToday ? DatetimeUtils.getCurrentDatetime()
					: nowTz;
			originDate = firstValidDayOnOrAfter(boundaryTz.withZone(tz).toLocalDate(), validDays);
		}
		else{
			// nearest occurrence to the reference in the on mask, not the raw date.
			originDate = nearestOccurrenceDate(occurrenceRefTz, validDays, startTime, tz);
		}
		return originDate;
	}

	/**
	 * First day on or after the date that is valid in the on mask, looking at most a week ahead.
	 * @param date the start date, returned when no days are valid
	 * @param validDays 
	 * @return
	 */
	private LocalDate firstValidDayOnOrAfter(LocalDate date, Set<Integer> validDays) {
		if (validDays.isEmpty())
			return date;
		LocalDate d = date;
		// Looks at most a week ahead; with no match the date after seven steps is returned.
		for (int i = 0; i < DAY_PER_WEEK && !validDays.contains(getDayOfWeek(d)); i++)
			d = d.plusDays(1);
		return d;
	}

	/**
	 * range of one week before / after the reference date 
	 * @param referenceTz
	 * @param validDays from on mask
	 * @param startTime the schedule's start time
	 * @param tz			Schedule timezone
	 * @return date of the valid occurrence day nearest
	 */
	private LocalDate nearestOccurrenceDate(DateTime referenceTz, Set<Integer> validDays, Time startTime, DateTimeZone tz) {
		LocalDate anchor = referenceTz.withZone(tz).toLocalDate();
		if (validDays.isEmpty())
			return anchor;
		// look up to 6 days before / after
		LocalDate best = null;
		long bestDistance = 0;
		// Only offsets from -6 to +6 are checked, so each weekday appears once.
		for (int offset = -DAY_PER_WEEK + 1; offset < DAY_PER_WEEK; offset++) {
			LocalDate candidate = anchor.plusDays(offset);
			if (!validDays.contains(getDayOfWeek(candidate)))
				continue;
			// Distance is measured between instants, not dates, so a reference late in the evening
			// can pick the next day's occurrence over the same day's. On a tie the earlier offset
			// wins because only a strictly smaller distance replaces the best.
			long distance = Math.abs(resolveRunInstant(candidate, startTime, tz).getMillis() - referenceTz.getMillis());
			if (best == null || distance < bestDistance) {
				best = candidate;
				bestDistance = distance;
			}
		}
		return best == null ? anchor : best;
	}

	/**
	 * The run instant on the given date at the start time, shifted out of a DST gap.
	 */
	private DateTime resolveRunInstant(LocalDate date, Time startTime, DateTimeZone tz) {
		LocalDateTime local = date.toLocalDateTime(new LocalTime(startTime.getHours(), startTime.getMinutes(), 0, 0));
		return moveOutOfGap(local, tz).toDateTime(tz);
}
	
	/**
	 * Finds the n-th given weekday of a month.
	 * @param now 					the date/time to start from
	 * @param dayOfWeek 	joda day of week
	 * @param month		 	the month
	 * @param year  
	 * @param dayOfMonthOrdinal index of the weekday in the month; 4 means the last one 
	 * @param scheduleName for the exception
	 * @return
	 */
	private LocalDateTime calculateExactDay(LocalDateTime now, int dayOfWeek, int month, int year, int dayOfMonthOrdinal, String scheduleName){
		List<LocalDateTime> list = new LinkedList<LocalDateTime>();
		// set day to 1 before picking the weekday of the first week
		LocalDateTime date = now.withYear(year).withMonthOfYear(month).withDayOfMonth(1).withDayOfWeek(dayOfWeek);
		// withDayOfWeek on day 1 can land in the previous month; one week is added to reach the
		// first matching weekday in the month.
		if (date.getMonthOfYear() != month) {
			date = date.plusDays(DAY_PER_WEEK);
		}
		while (date.getMonthOfYear() == month) {
			list.add(date);
			date = date.plusDays(DAY_PER_WEEK); // same weekday of next week
		}
		// Ordinal 4 selects the last matching weekday, which is the 4th or 5th occurrence
		// depending on the month.
		int index = dayOfMonthOrdinal == ScheduleConstants.LAST_OF_MONTH ? list.size() - 1 : dayOfMonthOrdinal;
		// be careful with the situation where date is not in range!
		if (!list.isEmpty() && index >= 0 && index < list.size()) {
			return list.get(index);
		}
		// Reached when the ordinal exceeds the weekdays found in the month.
		throw new InvalidScheduleException(LangPlatformComponents.get("services.schedule.invalid.exact.day", scheduleName, month, year));
	}
	
	private int calculateMonthsBetweenDates(LocalDateTime start, LocalDateTime finish){
		int yearsBetween = (finish.getYear() - start.getYear());
		if ( yearsBetween== 0){
			return (finish.getMonthOfYear() - start.getMonthOfYear());
		}
		// Calendar-month distance that ignores the day. Example: November 2023 to February 2024
		// gives 2 - 11 + 12 = 3.
		return finish.getMonthOfYear() - start.getMonthOfYear() + (yearsBetween * 12);
	}
	
	private LocalDateTime getMonthlyFirstRun(Schedule schedule, DateTime nowTz) throws InvalidScheduleException{

		boolean isLastDayOfMonth = schedule.isLastDateOfMonth();
		int scheduledDayOfMonth = schedule.getDayOfMonth();
		int scheduledDayOfWeek = schedule.getDayOfWeek();
		int scheduledMonth = schedule.getMonth();
		boolean runOnExactMonthDay = MonthlyEveryType.DAY.equals(schedule.getMonthlyEveryType());
		boolean runEveryMonth = 0 == scheduledMonth;
		int targetMonth = runEveryMonth ? nowTz.getMonthOfYear() : scheduledMonth;
		Time startTime = schedule.getStartTime();
		LocalDateTime now = nowTz.toLocalDateTime();
		// The first run is computed from the first day of the reference month, so it falls in the
		// reference month whatever the reference day is.
		DateTime firstDayOfMonthTz = nowTz.withDayOfMonth(1);
		LocalDateTime firstDay = firstDayOfMonthTz.toLocalDateTime();
		LocalDateTime target;
		// For exact day-of-month targets the day is clamped to the month's real length.
		if (runOnExactMonthDay) {
			LocalDateTime seedMonth = firstDay.withMonthOfYear(targetMonth);
			int monthDays = YearMonth.of(seedMonth.getYear(), seedMonth.getMonthOfYear()).lengthOfMonth();
			int dayOfMonth = isLastDayOfMonth ? monthDays : Math.min(scheduledDayOfMonth, monthDays);
			target = seedMonth.withDayOfMonth(dayOfMonth);
		} else
			target = calculateExactDay(firstDay, scheduledDayOfWeek, targetMonth, now.getYear(), schedule.getMonthlyEveryType().ordinal(), schedule.getName());
		target = target.withTime(startTime.getHours(), startTime.getMinutes(), 0, 0);
		return target;
	}

	/**
	 * Compares whether two date/times are on the same calendar day.
	 * <br/>Compares only year/month/day of both dates in the same {@link DateTimeZone}.
	 */
	private boolean sameLocalCalendarDayInScheduleTz(@N DateTime a, @N DateTime b, DateTimeZone tz) {
		if (a == null || b == null)
			return false;
		LocalDateTime la = a.toDateTime(tz).toLocalDateTime();
		LocalDateTime lb = b.toDateTime(tz).toLocalDateTime();
		// Both dates are converted into the schedule timezone before comparing, so the same
		// instant can be a different day in another zone.
		return la.getYear() == lb.getYear() && la.getMonthOfYear() == lb.getMonthOfYear() && la.getDayOfMonth() == lb.getDayOfMonth();
	}
}
